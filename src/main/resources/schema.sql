-- Config schema (MariaDB): the job table and the connection table.
CREATE TABLE IF NOT EXISTS RTIMEETL_INFO (
    id           INT PRIMARY KEY,
    source_id    INT NOT NULL,
    s_tablename  VARCHAR(128) NOT NULL,
    t_tablename  VARCHAR(128) NOT NULL,
    s_timecolumn VARCHAR(128),
    s_columns    VARCHAR(1024) NOT NULL
);

CREATE TABLE IF NOT EXISTS dbconn_info (
    id                 INT PRIMARY KEY,
    source_id          INT,
    sys_driver         VARCHAR(128),
    sys_connect        VARCHAR(256),
    sys_database       VARCHAR(128),
    sys_user           VARCHAR(128),
    sys_password       VARCHAR(128),
    type               VARCHAR(32),
    t_url              VARCHAR(256),
    t_port_driver      VARCHAR(128),
    t_clusterName_user VARCHAR(128),
    t_esdb_pwd         VARCHAR(128),
    s_driver           VARCHAR(128),
    s_jdbcurl          VARCHAR(256),
    s_usr              VARCHAR(128),
    s_pwd              VARCHAR(128)
);
