put samples/clp/people.xml
doc("/people.xml")/site/people/person/name
doc("/people.xml")//person[age > 30]/name
doc("/people.xml")//person[@sex = "f"]/name
for $p in doc("/people.xml")//person where $p/age > 30 order by $p/name descending return $p/name
for $p in doc("/people.xml")//person let $a := $p/age where $a > 30 return $p/name
<list>{for $p in doc("/people.xml")//person return <item id="{data($p/@id)}">{$p/name/text()}</item>}</list>
count(doc("/people.xml")//person)
sum(doc("/people.xml")//age)
doc("/people.xml")//person[
on people.xml CREATE ELEMENT INDEX
on people.xml CREATE PATH INDEX PATHS //person/name
on people.xml CREATE CONTENT INDEX
on people.xml CREATE CAS INDEX PATHS //age OF TYPE integer
listindex people.xml
doc("/people.xml")//person[age = 35]/name
doc("/people.xml")//person[@id = "p2"]/name
autoindexmode eager
doc("/people.xml")//person[age > 30]/name
autoindexmode none
