-- Source of iddx.db (README: how to remake it): sqlite3 iddx.db < iddx.sql
CREATE TABLE diseases (id INTEGER PRIMARY KEY, name TEXT, category_id INTEGER, acuity INTEGER, bioterrorism INTEGER, immunocompromised INTEGER, global_cases INTEGER, us_cases INTEGER);
CREATE TABLE disease_categories (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE sas_categories (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE sas (id INTEGER PRIMARY KEY, name TEXT, category_id INTEGER);
CREATE TABLE sas_details (disease_id INTEGER, sas_id INTEGER, ref_num INTEGER);
CREATE TABLE epi_categories (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE epi (id INTEGER PRIMARY KEY, name TEXT, category_id INTEGER);
CREATE TABLE epi_details (disease_id INTEGER, epi_id INTEGER);
CREATE TABLE endemic (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE endemic_details (disease_id INTEGER, endemic_id INTEGER);
CREATE TABLE latency (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE latency_details (disease_id INTEGER, latency_id INTEGER);
CREATE TABLE job_categories (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE jobs (id INTEGER PRIMARY KEY, name TEXT, category_id INTEGER);
CREATE TABLE job_tasks (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE job_details (job_id INTEGER, job_task_id INTEGER);
CREATE TABLE job_task_details (job_task_id INTEGER, disease_id INTEGER);
CREATE TABLE acuity (id INTEGER PRIMARY KEY, name TEXT);

INSERT INTO disease_categories VALUES (1, 'Bacterial'), (2, 'Parasitic'), (3, 'Localized Infections');
INSERT INTO diseases VALUES
	(1, 'Anthrax', 1, 1, 1, 0, 2000, 1),
	(2, 'Malaria', 2, 2, 0, 1, 200000000, 2000),
	(3, 'Cellulitis', 3, 1, 0, 0, 5000000, 400000),
	(4, 'Q Fever', 1, 2, 1, 0, 9000, 150);
INSERT INTO sas_categories VALUES (1, 'General');
INSERT INTO sas VALUES (1, 'Fever', 1), (2, 'Rash', 1), (3, 'Cough', 1);
INSERT INTO sas_details VALUES (1, 1, 3), (1, 3, 2), (2, 1, 3), (3, 2, 3), (4, 1, 3), (4, 3, 1);
INSERT INTO epi_categories VALUES (1, 'Exposure');
INSERT INTO epi VALUES (1, 'Animal Contact', 1), (2, 'Mosquito Bite', 1);
INSERT INTO epi_details VALUES (1, 1), (4, 1), (2, 2);
INSERT INTO endemic VALUES (1, 'Africa'), (2, 'Worldwide');
INSERT INTO endemic_details VALUES (2, 1), (1, 2), (3, 2), (4, 2);
INSERT INTO latency VALUES (1, 'Under a Week'), (2, 'One to Four Weeks');
INSERT INTO latency_details VALUES (1, 1), (3, 1), (2, 2), (4, 2);
INSERT INTO job_categories VALUES (1, 'Agriculture');
INSERT INTO jobs VALUES (1, 'Farmer', 1), (2, 'Veterinarian', 1);
INSERT INTO job_tasks VALUES (1, 'Handling Livestock'), (2, 'Working Outdoors');
INSERT INTO job_details VALUES (1, 1), (1, 2), (2, 1);
INSERT INTO job_task_details VALUES (1, 1), (1, 4), (2, 2);
INSERT INTO acuity VALUES (1, 'Acute'), (2, 'Subacute');
