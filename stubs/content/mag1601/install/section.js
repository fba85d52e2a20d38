{"Section":[
 {"Id":1,"Title":{"tw":"封面故事","en":"Cover Story"},"PageCount":2,"hasAudio":false,"hasVideo":false,"Lessons":[],
  "Pages":[
   {"Num":1,"Path":"page1.jpg","Width":600,"Height":800,"Actions":[
     {"MediaPath":"page1.mp3","MTC":{"mtc_begin":1000,"mtc_end":3000},"ClickRegions":[{"Points":[[0,0],[300,0],[300,200],[0,200]]}]},
     {"MediaPath":"page1.mp3","MTC":null,"ClickRegions":[{"Points":[[0,400],[600,400],[600,800],[0,800]]}]},
     {"MediaPath":"page1.mp3","MTC":{"mtc_begin":0,"mtc_end":500}}]},
   {"Num":2,"Path":"page2.jpg","Width":600,"Height":800,"Actions":[]}]},
 {"Id":2,"Title":{"tw":"世界新聞","en":"World News"},"PageCount":1,"hasAudio":false,"hasVideo":true,
  "Pages":[{"Num":1,"Path":"page1.jpg","Width":600,"Height":800,"Actions":[
     {"MediaPath":"news.mp4","MTC":{"mtc_begin":0,"mtc_end":4000},"ClickRegions":[{"Points":[[100,100],[500,100],[500,300],[100,300]]}]}]}],
  "Lessons":[
   {"Id":1,"Title":{"tw":"氣候會議","en":"Climate Talks"},"MediaPath":"news.mp4","TermsPath":"terms.mp3","PhrasePath":"phrase.mp3","ExplAudio":"expl.mp3",
    "Dias":[
     {"Title":{"tw":"主播","en":"Anchor"},"Text":{"tw":"各國領袖今天齊聚一堂。","en":"World leaders meet today."},"MTC":{"mtc_begin":0,"mtc_end":4000},"diadic":[{"Word":"leaders"}]},
     {"Title":{"tw":"記者","en":"Reporter"},"Text":{"tw":"他們希望能達成協議。","en":"They hope to look up a deal."},"MTC":{"mtc_begin":4000,"mtc_end":9000},"diadic":[{"Word":"look up"},{"Word":"deal"}]}],
    "Terms":[
     {"Word":"summit","Pronouncing":"ˈsʌmɪt","PartOfSpeech":"n.","Express":"高峰會","Example":"The summit ends today.","ExampleTranslate":"高峰會今天結束。","MTC":{"mtc_begin":0,"mtc_end":2000}},
     {"Word":"pledge","Pronouncing":"plɛdʒ","PartOfSpeech":"v.","Express":"承諾","Example":"They pledge to act.","ExampleTranslate":"他們承諾採取行動。","MTC":{"mtc_begin":2000,"mtc_end":4000}}],
    "Phrases":[
     {"Words":"reach a deal","Express":"達成協議","Example":"Both sides reached a deal.","MTC":{"mtc_begin":0,"mtc_end":3000}}]},
   {"Id":2,"Title":{"tw":"科技新知","en":"Tech Update"},"MediaPath":"tech.mp4","TermsPath":"terms2.mp3","PhrasePath":"phrase2.mp3","ExplAudio":"expl.mp3",
    "Dias":[
     {"Title":{"tw":"主播","en":"Anchor"},"Text":{"tw":"新手機今天上市。","en":"A new phone goes on sale."},"MTC":{"mtc_begin":0,"mtc_end":3000},"diadic":[{"Word":"deal"}]}],
    "Terms":[],"Phrases":[]}]},
 {"Id":3,"Title":{"tw":"商業英語","en":"Business English"},"PageCount":1,"hasAudio":true,"hasVideo":false,
  "Pages":[{"Num":1,"Path":"page1.jpg","Width":600,"Height":800,"Actions":[]}],
  "Lessons":[
   {"Id":1,"Title":{"tw":"開會","en":"Meetings"},"MediaPath":"meeting.mp3","TermsPath":"terms.mp3","PhrasePath":"phrase.mp3","ExplAudio":"expl.mp3",
    "Dias":[
     {"Title":{"tw":"經理","en":"Manager"},"Text":{"tw":"我們開始吧。","en":"Let's get started."},"MTC":{"mtc_begin":0,"mtc_end":2500},"diadic":[]}],
    "Terms":[{"Word":"agenda","Pronouncing":"əˈdʒɛndə","PartOfSpeech":"n.","Express":"議程","Example":"Here is the agenda.","ExampleTranslate":"這是議程。","MTC":{"mtc_begin":0,"mtc_end":1500}}],
    "Phrases":[]}]},
 {"Id":4,"Title":{"tw":"每日會話","en":"Daily Talk"},"PageCount":0,"hasAudio":true,"hasVideo":false,
  "Lessons":[
   {"Id":1,"Title":{"tw":"點餐","en":"Ordering Food"},"MediaPath":"talk.mp3","TermsPath":"terms.mp3","PhrasePath":"phrase.mp3","ExplAudio":"expl.mp3",
    "Dias":[
     {"Title":{"tw":"客人","en":"Guest"},"Text":{"tw":"請給我菜單。","en":"The menu, please."},"MTC":{"mtc_begin":0,"mtc_end":2000},"diadic":[]}],
    "Terms":[],"Phrases":[{"Words":"to go","Express":"外帶","Example":"Coffee to go, please.","MTC":{"mtc_begin":0,"mtc_end":1500}}]}]},
 {"Id":5,"Title":{"tw":"翻譯練習","en":"Translation Practice"},"PageCount":0,"hasAudio":false,"hasVideo":false,"Lessons":[]},
 {"Id":6,"Title":{"tw":"聽力訓練","en":"Prick Up Your Ears"},"PageCount":0,"hasAudio":true,"hasVideo":false,"Lessons":[]}
]}
