put samples/clp/site.xml AS site.xml
put samples/clp/tx.xml AS tx.xml
put samples/clp/tpox/custacc.xml AS custacc.xml
put samples/clp/tpox/order.xml AS order.xml
put samples/clp/tpox/security.xml AS security.xml
execute list
ex listtemp
ex listvocabulary /site.xml
ex showpathsynopsis /site.xml
ex getpcrs /site.xml //closed_auction/price
ex xpathscan /site.xml //closed_auction/price>20
ex xpathscan /site.xml //incategory/@category="category432"
ex internaldomwalker /tx.xml pre -1
ex runstats /site.xml
ex xmis 1 /site.xml
on /site.xml CREATE PATH INDEX PATHS //australia//incategory/@category
ex idxdefinitionsreadtest /site.xml
ex xmis 1 /site.xml
ex xmis 2 /site.xml
ex ai history
ex ai prunelevel
ex ai /site.xml list
ex stc status
ex clearbuffers
ex listbuffer
ex listbuffers
ex bufferinfo 0
ex listmem
ex listwaitforgraph
ex tpox securityprice /custacc.xml /order.xml /security.xml ABC
ex tpox orderstatus /custacc.xml /order.xml /security.xml o1
ex tpox buysecurity /custacc.xml /order.xml /security.xml 501 ABC 5 1.5 30
ex tpox sellsecurity /custacc.xml /order.xml /security.xml 501 5 2.5 40
show /security.xml
show /order.xml
show /custacc.xml
ex xpathscan /site.xml
quit
