# 世界地图: touch (NPC) 打开地图; init (在地点上按确认) 写说明; main (选了进入或难度) 去那里.
# 地点 0 摩根 (城镇, 进入/返回), 1 暮色森林 (副本, 简单/普通/困难/返回).
touch:
say "车夫：要去哪里？我的马车可以带你去。"
# 3_setWorldMapType 地点 1: 地点显示在地图上, 可以选
3_setWorldMapType 0 1
3_setWorldMapType 1 1
3_setWorldSelect 0
3_toWorldMap /npc/worldmap.s
end
init:
if 3_getWorldSelect == 1 goto forest
3_setCurWorldMapDes "摩根：你所在的城镇。"
end
forest:
3_setCurWorldMapDes "暮色森林：林中的怪物一波接一波，最后出现的是树王。"
end
# 进暮色森林: 按难度取 copy.db 的一行和怪物加血百分比, 打三波 (每个出生点 列 行 朝向 出一只 10 或 11 号怪)
main:
3_closeWorldMap
if 3_getWorldSelect == 0 goto town
loadMap /map/dungeon.map
setPlayerTo 8 19 false
showMapName 暮色森林
setIsSave false
judgePlayerHp 0 /map/dungeon.s
if 3_getHardSelect == 1 goto normal
if 3_getHardSelect == 2 goto hard
3_initCopyDate 1
setRepetition 3 0 /map/dungeon.s
goto waves
normal:
3_initCopyDate 2
setRepetition 3 50 /map/dungeon.s
goto waves
hard:
3_initCopyDate 3
setRepetition 3 100 /map/dungeon.s
waves:
setRepetitionId 10 11 2
setRepetitionSite 4 9 1 11 9 1 8 6 1 3
setViewToPlayer true
setControl true
town:
end
