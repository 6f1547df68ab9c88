# 仓库管理员: 打开仓库.
touch:
say "仓库管理员：东西可以先放在我这里。"
3_toStore
end
