INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 2, 1, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (20, 1, 2, 0);
