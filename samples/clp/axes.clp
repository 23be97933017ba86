put samples/clp/groups.xml
data(doc("/groups.xml")//name/ancestor::group/@id)
data(doc("/groups.xml")//name/ancestor-or-self::group/@id)
count(doc("/groups.xml")//name/ancestor-or-self::*)
data(doc("/groups.xml")//person/parent::group/@id)
doc("/groups.xml")//age/../name
doc("/groups.xml")//age/preceding-sibling::name
data(doc("/groups.xml")//*/following-sibling::*/@id)
data(doc("/groups.xml")//*/preceding-sibling::*/@id)
doc("/groups.xml")//group/following::name
doc("/groups.xml")//group/preceding::name
doc("/groups.xml")//person/self::group
count(doc("/groups.xml")//group[self::group])
data(doc("/groups.xml")//group/child::*/@id)
data(doc("/groups.xml")//group/descendant::person/@id)
data(doc("/groups.xml")//group/descendant-or-self::group/@id)
data(doc("/groups.xml")//group/attribute::id)
