# 暮色森林的脚本, main 有两种用法:
# setRepetition 在最后一波打完后运行它: 树王出现, 打倒后 3_toCopyView 评分发奖, 然后回到摩根;
# judgePlayerHp 在玩家倒下时运行它: 玩家在原地站起来, 再盯着下一次倒下.
main:
if getCurPlayerHp <= 0 goto down
addEnemy 19 9 8 5 1 false
bossCartoon 19 4
3_toCopyView
loadMap /map/town.map
setPlayerTo 14 21 false
setIsSave true
# 摩根镇的布置 (照抄 /script/start.s)
showMapName 摩根
addNpc 1 /actor1.sprite /npc/npc.png /npc/elder.s 4 7 1
addNpc 2 /actor1.sprite /npc/npc.png /npc/shop.s 10 7 1
addNpc 3 /actor1.sprite /npc/npc.png /npc/arms.s 13 7 1
addNpc 4 /actor1.sprite /npc/npc.png /npc/smith.s 18 7 1
addNpc 5 /actor1.sprite /npc/npc.png /npc/keeper.s 21 7 1
addNpc 6 /actor1.sprite /npc/npc.png /npc/save.s 26 7 1
addNpc 7 /actor1.sprite /npc/npc.png /npc/worldmap.s 12 21 3
addBox 1 0 /npc/box.s 27 13
addEnemy 1 1 22 16 1 false
addEnemy 1 2 25 19 1 false
judgePlayerHp 0 /script/dead.s
setViewToPlayer true
setControl true
end
down:
say "你倒下了……林中的微光又让你站了起来。"
relivePlayer
judgePlayerHp 0 /map/dungeon.s
end
