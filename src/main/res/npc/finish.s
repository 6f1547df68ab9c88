# 任务完成时由程序运行: 主线任务 (编号 0) 到 mission, 其他任务到 exMission. 在这里付报酬 (提示飘在画面上, 打斗时按键不会关掉它).
mission:
toMapCue "任务完成：清除狼患  经验+100 金钱+50"
addExp 100
3_addStren 50
removeMission 0
setLabel 1 2
end
exMission:
toMapCue "任务完成：带回狼牙  经验+150 金钱+80"
addExp 150
3_addStren 80
removeMission 1
setLabel 1 4
end
