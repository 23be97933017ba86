for $i in (1, 2, 3)
let $s := $i * 10
where $i > 1
order by $i descending
return <n v="{$i}">{ $s }</n>
