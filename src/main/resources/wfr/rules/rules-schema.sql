-- Table read by wfr.rules.WFRRuleJSManager. FlowMethodsManager reads the functions from FR_FUNCAO
-- (wfr/database/schema.sql), which the system import writes; FUN_PARAMETROS holds one name a line.

-- Client (browser) rules of a form; CONTENT is the rule's XML
CREATE TABLE FORM_CLIENT_RULE (
  FORM_CODE INTEGER NOT NULL,
  RULE_CODE BIGINT NOT NULL,
  RULE_NAME VARCHAR(255) NOT NULL,
  DESCRIPTION VARCHAR(1000),
  HASH VARCHAR(64),
  CONTENT TEXT,
  PRIMARY KEY (FORM_CODE, RULE_CODE)
);
