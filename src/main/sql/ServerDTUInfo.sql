-- Schema of the ServerDTUInfo database (SQL Server; the database stand-in runs it in H2's MSSQLServer mode).
-- The columns are the ones ConSQL reads and writes. ClientDTU.id orders the units: DtuIndex = (row number by id) - 1.

CREATE TABLE UsersInfo (
	UserCode NVARCHAR(50) NOT NULL PRIMARY KEY,
	Password NVARCHAR(50) NOT NULL,
	UserName NVARCHAR(50) NULL,
	MobilePhone NVARCHAR(20) NULL,
	AlertOxLimitIndex INT NOT NULL DEFAULT 0
);

CREATE TABLE ClientDTU (
	id INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
	ClientDTUId NVARCHAR(20) NOT NULL UNIQUE,
	ClientDTUName NVARCHAR(50) NOT NULL DEFAULT '',
	UserCode NVARCHAR(50) NOT NULL DEFAULT '',
	VersionNo INT NOT NULL DEFAULT 13,
	DeviceAmount INT NOT NULL DEFAULT 1,
	IsActive BIT NOT NULL DEFAULT 0,
	IsCanCalibration BIT NOT NULL DEFAULT 0,
	IsCanModifyPara BIT NOT NULL DEFAULT 0,
	SimCardPhoneNo NVARCHAR(20) NULL,
	SimCardExpireDate DATETIME NULL,
	ServiceExpireDate DATETIME NULL,
	RegisterDate DATETIME NULL
);

CREATE TABLE EventLog (
	IMEI NVARCHAR(20) NOT NULL,
	LogTitle NVARCHAR(50) NOT NULL,
	LogContent NVARCHAR(200) NOT NULL,
	LogDatetime DATETIME NOT NULL
);

CREATE TABLE HistoricalData (
	ClientDTUId NVARCHAR(20) NOT NULL,
	DeviceNo INT NOT NULL,
	Temperature FLOAT NOT NULL,
	Oxygen FLOAT NOT NULL,
	RecordingTime DATETIME NOT NULL
);
