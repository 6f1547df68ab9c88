# 田地入口的区域: 走过时盯着玩家倒下 (继续存档后也靠它).
main:
judgePlayerHp 0 /script/dead.s
end
