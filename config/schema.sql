-- Partner certificates stored by SavePartnerCert (SQL.CERT_DELETE and SQL.CERT_INSERT in requestCert.cfg)
CREATE TABLE IF NOT EXISTS partner_cert (
    reg_no    VARCHAR(20)  NOT NULL,
    email     VARCHAR(100) NOT NULL,
    cert_path VARCHAR(400) NOT NULL
);
