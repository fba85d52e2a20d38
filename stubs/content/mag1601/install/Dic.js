{"leaders":{"Word":"leaders","Phon":"ˈliːdɚz","Expl":"n. 領袖","MTC":{"mtc_begin":0,"mtc_end":1000}},
 "look up":{"Word":"look up","Phon":"lʊk ʌp","Expl":"phr. 查閱\n<look into>","MTC":{"mtc_begin":1000,"mtc_end":2000}},
 "look into":{"Word":"look into","Phon":"lʊk ˈɪntu","Expl":"phr. 調查","MTC":{"mtc_begin":2000,"mtc_end":3000}},
 "deal":{"Word":"deal","Phon":"diːl","Expl":"n. 協議","MTC":{"mtc_begin":3000,"mtc_end":4000}}}
