-- venus-mercury: spooling (mass spool tasks, Popper re-deny) and contents (links, attachments, default mappings)
USE ems;

-- mass schedule: what the mass spool tasks read and write (20_jupiter_mass.sql adds the send engine's columns)
CREATE TABLE IF NOT EXISTS TMS_CAMP_SCHEDULE (POST_ID VARCHAR(30) NOT NULL, PRIMARY KEY (POST_ID));
ALTER TABLE TMS_CAMP_SCHEDULE
	ADD COLUMN IF NOT EXISTS AB_ID         VARCHAR(10)  DEFAULT '',
	ADD COLUMN IF NOT EXISTS REAL_POST_ID  VARCHAR(30)  DEFAULT '',
	ADD COLUMN IF NOT EXISTS LIST_TABLE    VARCHAR(30),
	ADD COLUMN IF NOT EXISTS JOB_STATUS    VARCHAR(2)   DEFAULT '00',
	ADD COLUMN IF NOT EXISTS AREA_ID       VARCHAR(10),
	ADD COLUMN IF NOT EXISTS SPOOL_CONF    VARCHAR(500),
	ADD COLUMN IF NOT EXISTS FILTER_CNT    INT          DEFAULT 0;

-- spool info of each sending server of a parallel send (SERVER_ID 01 when not parallel)
CREATE TABLE IF NOT EXISTS TMS_CAMP_SPOOL_CONF (
	POST_ID        VARCHAR(30)  NOT NULL,
	SERVER_ID      VARCHAR(20)  NOT NULL,
	AB_ID          VARCHAR(10)  DEFAULT '',
	REAL_POST_ID   VARCHAR(30)  DEFAULT '',
	SPOOL_CONF     VARCHAR(500),
	PRIMARY KEY (POST_ID, SERVER_ID)
);

-- mass test sends
CREATE TABLE IF NOT EXISTS TMS_CAMP_TEST (SEQ INT NOT NULL AUTO_INCREMENT, POST_ID VARCHAR(30) NOT NULL, PRIMARY KEY (SEQ));
ALTER TABLE TMS_CAMP_TEST ADD COLUMN IF NOT EXISTS SPOOL_CONF VARCHAR(500);

-- mass send lists TMS_EMAIL_LIST_01..12 (suffix = month, POST_ID characters 5-6); SEND_STATE NY to send, -- started,
-- 00 success, other codes errors (97 re-deny filtered)
-- (their columns: 20_jupiter_mass.sql)

-- marketing consent that the Popper re-deny checks (AGREE_TYPE P periodic advertising, A advertising)
CREATE TABLE IF NOT EXISTS TMS_MEMBER_AGREE (
	M_ID           VARCHAR(64)  NOT NULL,
	AGREE_TYPE     CHAR(1)      NOT NULL,
	AGREE_YN       CHAR(1)      DEFAULT 'Y',
	PRIMARY KEY (M_ID, AGREE_TYPE)
);

-- default mappings of a mass area (MAP_VALUE "URL:<path>" stands for the file's body)
CREATE TABLE IF NOT EXISTS TMS_DEFAULT_MAPPING (
	AREA_ID        VARCHAR(10)  NOT NULL,
	MAP_KEY        VARCHAR(50)  NOT NULL,
	MAP_VALUE      TEXT,
	PRIMARY KEY (AREA_ID, MAP_KEY)
);

-- links of a content (click tracking)
CREATE TABLE IF NOT EXISTS TMS_LINK_INFO (
	POST_ID        VARCHAR(30)  NOT NULL,
	CLICK_ID       VARCHAR(10)  NOT NULL,
	CLICK_DESC     VARCHAR(200),
	LINK_URL       VARCHAR(2000),
	PRIMARY KEY (POST_ID, CLICK_ID)
);

-- attachments of a message (ATTACH_TYPE O binary, T text; CONTENT_TYPE T/H/B; CONTENT_ENCODE N/Q/B)
CREATE TABLE IF NOT EXISTS TMS_ATTACH_CONTENT (
	MAIL_ID        VARCHAR(30)  NOT NULL,
	ATTACH_SEQ     INT          NOT NULL,
	ATTACH_TYPE    CHAR(1)      DEFAULT 'O',
	ATTACH_FILE    VARCHAR(500) NOT NULL,
	ATTACH_NAME    VARCHAR(200) NOT NULL,
	CONTENT_TYPE   CHAR(1)      DEFAULT 'B',
	CONTENT_ENCODE CHAR(1)      DEFAULT 'B',
	PRIMARY KEY (MAIL_ID, ATTACH_SEQ)
);
