# 旅店书记: 记录进度.
touch:
say "书记：我来帮你记下进度。"
saveRMS
say "进度已保存。"
end
