for $p in doc("auction.xml")/site/people/person
let $n := $p/name/text()
where $p/@id = "person0" or count($p/watches/watch) > 1
order by $n descending
return <person id="{$p/@id}">{ $n }<watches>{ count($p//watch) }</watches></person>
