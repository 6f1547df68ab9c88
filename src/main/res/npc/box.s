# 田里的箱子 (箱子 1): 第一次打开得到一个青铜宝箱, 以后是空的.
main:
if getBoxLabel 1 != 0 goto empty
openBox 1 1
3_addChest 1
say "打开箱子，得到了青铜宝箱。"
end
empty:
say "箱子是空的。"
end
