# 新游戏: 载入摩根镇, 放下镇上的人、箱子和野狼, 然后把控制交给玩家.
main:
loadMap /map/town.map
setPlayerTo 15 9 false
# 菜单里打开地图页和图鉴页
3_setDrawMap true
3_openArchives true
# 摩根镇的布置 (别的脚本载入 town.map 后照抄这一段)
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
# 等画面对准玩家 (世界开始运行后才放行), 再交出控制
setViewToPlayer true
setControl true
end
# 继续存档后 (存档里不存这些): 重新打开地图页和图鉴页, 盯着玩家倒下
continue:
3_setDrawMap true
3_openArchives true
judgePlayerHp 0 /script/dead.s
end
