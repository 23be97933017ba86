ping
put samples/clp/books.xml
show books.xml
put samples/clp/books.xml FULL AS full.xml
mkdir docs
cd docs
put samples/clp/dir1
ls
put samples/clp/dir1 SERVER COLLECTION INTO srvcoll
show srvcoll
cd /
load samples/clp/books.xml INTO loaded.xml
load samples/clp/dir1 INTO loadcoll
putblob samples/clp/blob.txt
getblob blob.txt target/blob.txt
nodeid on
get books.xml target/books-ids.xml
nodeid off
get books.xml target/books.xml
rename books.xml books2.xml
rndir docs docs2
ls docs2
ls
master
delete books2.xml
rmdir docs2
quit
