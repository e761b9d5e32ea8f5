-- Seed data for the database stand-in (per the shared seed spec; the gateway's units.txt agrees on DtuIndex = id - 1).
-- Dates relative to today are DATEADD(..., CURRENT_TIMESTAMP), valid in SQL Server and in H2.

INSERT INTO UsersInfo (UserCode, Password, UserName, MobilePhone, AlertOxLimitIndex) VALUES
	('demo', '123456', N'演示用户', '13800000001', 6),
	('owner2', '654321', N'第二用户', '13800000002', 4),
	('pwuser', '111111', N'改密用户', '13800000003', 0);

INSERT INTO ClientDTU (ClientDTUId, ClientDTUName, UserCode, VersionNo, DeviceAmount, IsActive, IsCanCalibration, IsCanModifyPara,
		SimCardPhoneNo, SimCardExpireDate, ServiceExpireDate, RegisterDate) VALUES
	('860000000000001', N'一号塘', 'demo', 13, 2, 1, 1, 1, '13900000001', DATEADD(day, 300, CURRENT_TIMESTAMP), DATEADD(day, 200, CURRENT_TIMESTAMP), '2024-03-01'),
	('860000000000002', N'二号塘', 'demo', 14, 1, 1, 1, 1, '13900000002', DATEADD(day, 300, CURRENT_TIMESTAMP), DATEADD(day, 10, CURRENT_TIMESTAMP), '2024-03-01'),
	('860000000000003', N'三号塘', 'demo', 13, 1, 1, 0, 0, '13900000003', DATEADD(day, 300, CURRENT_TIMESTAMP), DATEADD(day, 200, CURRENT_TIMESTAMP), '2024-03-01'),
	('860000000000004', N'四号塘', 'demo', 14, 1, 1, 0, 0, '13900000004', DATEADD(day, 300, CURRENT_TIMESTAMP), DATEADD(day, -5, CURRENT_TIMESTAMP), '2024-03-01'),
	('860000000000005', '', '', 13, 1, 0, 0, 0, '13900000005', DATEADD(day, 365, CURRENT_TIMESTAMP), DATEADD(day, 365, CURRENT_TIMESTAMP), NULL),
	('860000000000006', '', '', 14, 1, 0, 0, 0, '13900000006', DATEADD(day, 365, CURRENT_TIMESTAMP), DATEADD(day, 365, CURRENT_TIMESTAMP), NULL),
	('860000000000007', N'七号塘', 'owner2', 13, 1, 1, 0, 0, '13900000007', DATEADD(day, 300, CURRENT_TIMESTAMP), DATEADD(day, 200, CURRENT_TIMESTAMP), '2024-04-01'),
	('860000000000008', N'八号塘', 'owner2', 14, 1, 1, 0, 0, '13900000008', DATEADD(day, 300, CURRENT_TIMESTAMP), DATEADD(day, 200, CURRENT_TIMESTAMP), '2024-04-01');

INSERT INTO EventLog (IMEI, LogTitle, LogContent, LogDatetime) VALUES
	('860000000000001', N'低氧报警', N'1号分机溶氧低于报警限', DATEADD(hour, -2, CURRENT_TIMESTAMP)),
	('860000000000001', N'启动', N'增氧机1启动', DATEADD(day, -1, CURRENT_TIMESTAMP)),
	('860000000000001', N'停止', N'增氧机1停止', DATEADD(day, -2, CURRENT_TIMESTAMP)),
	('860000000000001', N'旧事件', N'五天前的事件', DATEADD(day, -5, CURRENT_TIMESTAMP)),
	('860000000000002', N'自动', N'通道1转入自动', DATEADD(hour, -3, CURRENT_TIMESTAMP)),
	('860000000000002', N'校准', N'溶氧探头校准', DATEADD(hour, -30, CURRENT_TIMESTAMP));

INSERT INTO HistoricalData (ClientDTUId, DeviceNo, Temperature, Oxygen, RecordingTime) VALUES
	('860000000000001', 1, 26.1, 5.2, DATEADD(minute, 120, CAST(CAST(CURRENT_TIMESTAMP AS date) AS datetime))),
	('860000000000001', 1, 26.8, 6.0, DATEADD(minute, 480, CAST(CAST(CURRENT_TIMESTAMP AS date) AS datetime))),
	('860000000000001', 1, 27.5, 7.1, DATEADD(minute, 870, CAST(CAST(CURRENT_TIMESTAMP AS date) AS datetime))),
	('860000000000001', 1, 25.9, 4.8, DATEADD(minute, 360, DATEADD(day, -1, CAST(CAST(CURRENT_TIMESTAMP AS date) AS datetime)))),
	('860000000000001', 1, 26.4, 6.6, DATEADD(minute, 1080, DATEADD(day, -1, CAST(CAST(CURRENT_TIMESTAMP AS date) AS datetime)))),
	('860000000000001', 1, 25.2, 5.5, DATEADD(minute, 30, DATEADD(day, -2, CAST(CAST(CURRENT_TIMESTAMP AS date) AS datetime)))),
	('860000000000001', 1, 25.6, 4.9, DATEADD(minute, 390, DATEADD(day, -2, CAST(CAST(CURRENT_TIMESTAMP AS date) AS datetime)))),
	('860000000000001', 1, 27.0, 6.8, DATEADD(minute, 750, DATEADD(day, -2, CAST(CAST(CURRENT_TIMESTAMP AS date) AS datetime)))),
	('860000000000001', 1, 26.3, 6.2, DATEADD(minute, 1200, DATEADD(day, -2, CAST(CAST(CURRENT_TIMESTAMP AS date) AS datetime))));
