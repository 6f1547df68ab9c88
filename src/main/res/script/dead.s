# 玩家倒下时运行 (judgePlayerHp 0 /script/dead.s): 原地站起来, 再盯着下一次倒下.
main:
say "你倒下了……休息片刻再站起来吧。"
relivePlayer
judgePlayerHp 0 /script/dead.s
end
