CREATE TABLE cc_users (id INT PRIMARY KEY, login VARCHAR(50));
CREATE INDEX cc_users_login ON cc_users (login);
