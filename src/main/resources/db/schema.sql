-- Tables that DataBaseUtils reads and writes: job status per run and node, and the bot users whose
-- passwords come from the password safe.
CREATE SCHEMA IF NOT EXISTS hp_usm;

CREATE TABLE IF NOT EXISTS hp_usm.run (
    run_id varchar(64) NOT NULL,
    nodes varchar(255) NOT NULL,
    status varchar(32),
    PRIMARY KEY (run_id, nodes)
);

CREATE TABLE IF NOT EXISTS hp_usm.bot_users (
    email varchar(255) PRIMARY KEY,
    username varchar(255),
    accountname varchar(255),
    hostname varchar(255),
    systemname varchar(255),
    sm_name varchar(255)
);
