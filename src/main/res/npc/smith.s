# 铁匠: 强化装备, 每级 50 金钱.
touch:
say "铁匠：要强化装备吗？"
3_toStrengThen 50
end
