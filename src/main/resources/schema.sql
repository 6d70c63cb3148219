-- The database of the program, run by the start each time its context opens: every statement
-- creates only what is missing. The main database `wedo` is the one of the jdbc url (config.properties).
CREATE DATABASE IF NOT EXISTS business_school DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS role (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(64) NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS permission (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(128) NOT NULL,
    alias VARCHAR(64),
    display VARCHAR(64),
    tag VARCHAR(64),
    url VARCHAR(255),
    parent_id BIGINT NOT NULL DEFAULT 0,
    level INT NOT NULL DEFAULT 1,
    type INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id),
    KEY idx_permission_parent (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS role_permission (
    id BIGINT NOT NULL AUTO_INCREMENT,
    role_id BIGINT NOT NULL,
    permission_id BIGINT NOT NULL,
    PRIMARY KEY (id),
    KEY idx_role_permission_role (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_role (
    id BIGINT NOT NULL AUTO_INCREMENT,
    user_id BIGINT NOT NULL,
    role_id BIGINT NOT NULL,
    role_name VARCHAR(64),
    is_del INT NOT NULL DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_user_role_user (user_id),
    KEY idx_user_role_role (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ext_id / ext_name: the application's role type (com.ixtavan.wedo.common.enums.RoleType
-- getType() / getName(), e.g. 8 / 'teacher') that a role carries.
CREATE TABLE IF NOT EXISTS role_ext (
    id BIGINT NOT NULL AUTO_INCREMENT,
    role_id BIGINT NOT NULL,
    ext_id INT NOT NULL,
    ext_name VARCHAR(64) NOT NULL,
    PRIMARY KEY (id),
    KEY idx_role_ext_role (role_id),
    KEY idx_role_ext_name (ext_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
