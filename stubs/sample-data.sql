-- Stands in for what the conference server's sync sends: a few abstracts of two types, with
-- categories and subcategories. One statement a line.
INSERT INTO features (name, enabled, locked) VALUES ('newAbstractFiltering', 1, 0);
INSERT INTO features (name, enabled, locked) VALUES ('abstractsSearchAuthor', 1, 0);
INSERT INTO speakers (serverId, name) VALUES ('s1', 'Ada Lovelace');
INSERT INTO speakers (serverId, name) VALUES ('s2', 'Carl Gauss');
INSERT INTO abstracts (serverId, name, alpha, type, category, subCategory, keywords, authors, body, embargoType, embargoDate, isEmbargoed) VALUES ('a1', 'Poster 2: Imaging small tumours', 'P', 'Poster', 'Oncology', 'Imaging', 'mri tumour', 'A. Lovelace', 'We image small tumours with MRI.', NULL, NULL, 0);
INSERT INTO abstracts (serverId, name, alpha, type, category, subCategory, keywords, authors, body, embargoType, embargoDate, isEmbargoed) VALUES ('a2', 'Poster 10: Radiation doses', 'P', 'Poster', 'Oncology', 'Radiotherapy', 'dose', 'C. Gauss', 'Lower doses work as well.', NULL, NULL, 0);
INSERT INTO abstracts (serverId, name, alpha, type, category, subCategory, keywords, authors, body, embargoType, embargoDate, isEmbargoed) VALUES ('a3', 'Heart rhythm in athletes', 'H', 'Oral', 'Cardiology', 'Arrhythmia', 'ecg sport', 'A. Lovelace', 'Athletes show slower rhythms.', NULL, NULL, 0);
INSERT INTO abstracts (serverId, name, alpha, type, category, subCategory, keywords, authors, body, embargoType, embargoDate, isEmbargoed) VALUES ('a4', 'Blood pressure at altitude', 'B', 'Oral', 'Cardiology', NULL, 'altitude', 'C. Gauss', 'Pressure rises at altitude.', 'abstract', 4102444800, 1);
INSERT INTO abstracts (serverId, name, alpha, type, category, subCategory, keywords, authors, body, embargoType, embargoDate, isEmbargoed) VALUES ('a5', 'Late-breaking trial', 'L', 'Oral', 'Cardiology', NULL, 'trial', 'C. Gauss', 'Held back until the session.', 'all', 4102444800, 1);
INSERT INTO abstractAuthors (abstractId, speakerId) VALUES ('a1', 's1');
INSERT INTO abstractAuthors (abstractId, speakerId) VALUES ('a2', 's2');
INSERT INTO abstractAuthors (abstractId, speakerId) VALUES ('a3', 's1');
INSERT INTO abstractAuthors (abstractId, speakerId) VALUES ('a4', 's2');
