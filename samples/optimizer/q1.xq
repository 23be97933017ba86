for $i in (1, 2, 3, 4)
where $i > 2
return $i * 10
