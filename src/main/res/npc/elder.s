# 村长: 两个任务. 标签 1: 0 未接, 1 清除狼患, 2 狼患已除, 3 带回狼牙, 4 都完成了.
touch:
if getLabel 1 == 1 goto hunt
if getLabel 1 == 2 goto fang
if getLabel 1 == 3 goto fetch
if getLabel 1 == 4 goto thanks
say "村长：年轻人，东南的田里闹狼灾，帮我消灭两只野狼吧。"
addMission 0 "清除狼患" "消灭东南田里的两只野狼。" "东南的田地" "村长"
addMissionEnemy 0 1 2
setLabel 1 1
goto wolves
hunt:
say "村长：田里的野狼还没除掉呢。"
goto wolves
fang:
say "村长：多谢你！再帮我从野狼身上取一颗狼牙来。"
addMission 1 "" "" "" ""
setMissionLabel 1 "带回狼牙|从东南田里的野狼身上取一颗狼牙。|东南的田地|村长" ""
addMissionProp 1 12 1
setLabel 1 3
goto wolves
fetch:
say "村长：狼牙带来了吗？"
# 田里没有野狼了就再来两只
wolves:
if getNowEnemyNum > 0 goto done
addEnemy 1 11 22 16 1 true
addEnemy 1 12 25 19 1 true
done:
end
thanks:
say "村长：摩根的安宁多亏了你。"
end
