# 药店老板: 卖 physic.db 1-4 号药.
touch:
say "药店老板：要买点药吗？"
3_toBuy 1 1 4
end
