-- The platform's table of form designs that the project's SQL reads (H2, plainest form).
CREATE TABLE T_META_FORMDESIGN (FID VARCHAR(100) PRIMARY KEY, FNUMBER VARCHAR(200));
