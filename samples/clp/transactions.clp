isolationlevel serializable
lockdepth 2
begin t1
put samples/clp/tx.xml AS tx.xml
ls
rollback
ls
begin
put samples/clp/tx.xml AS tx.xml
commit
begin
delete tx.xml
rollback
show tx.xml
delete tx.xml
quit
