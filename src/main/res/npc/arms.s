# 武器商: 卖 chest.db 11-12 号 (立即生成的武器和装备).
touch:
say "武器商：看看我的武器和装备吧。"
3_toBuy 0 11 12
end
