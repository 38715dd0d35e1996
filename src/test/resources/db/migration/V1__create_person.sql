USE dratenix;

-- One row per period in which a CPR number belongs to a person. ValidTo is excluded from the
-- period; an open record runs to 2999-12-31.
CREATE TABLE `v2_Person` (
    `pid` BIGINT NOT NULL AUTO_INCREMENT,
    `CPR` CHAR(10) NOT NULL,
    `Fornavn` VARCHAR(100),
    `Efternavn` VARCHAR(100),
    `Status` CHAR(2) NOT NULL,
    `StatusDato` DATETIME,
    `CreatedDate` DATETIME NOT NULL,
    `ModifiedDate` DATETIME NOT NULL,
    `ValidFrom` DATETIME NOT NULL,
    `ValidTo` DATETIME NOT NULL,
    PRIMARY KEY (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_bin;

CREATE VIEW `v2_Person_Simplified` AS
    SELECT `pid`, `CPR`, `Status`, `StatusDato`, `ModifiedDate`, `ValidFrom`, `ValidTo`
    FROM `v2_Person`;
