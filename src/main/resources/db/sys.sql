-- Schema of route sys: the tables and columns that the module's SQL names.
CREATE TABLE IF NOT EXISTS t_privacy_scheme_desen (fdense_table_name VARCHAR(255), fdense_field_name VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_privacy_scheme_encrypt (fencrypt_table_name VARCHAR(255), fencrypt_field_name VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_privacy_data_tag_fields (ftable_name VARCHAR(255), ffield_name VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bas_importtemplate (fid BIGINT PRIMARY KEY, fbizobject VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bas_importtemplateentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fparententryid BIGINT, fseq INT, ffieldkey VARCHAR(255), fimportprop VARCHAR(255), fexportprop VARCHAR(255), fisimport VARCHAR(255), fisfield VARCHAR(255), fmustinput VARCHAR(255));
