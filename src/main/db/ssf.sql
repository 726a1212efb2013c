-- The app's database, built into assets/ssf.csmdb by scripts/android-build.sh.
-- lnb1 indexes lnb_frequency_array, polar polar_array, longitude_direct direction_array (0 E, 1 W),
-- switch_22K _22K_array (0 Off, 1 On, 2 Auto); tp.country indexes the Country array.

CREATE TABLE sat (
    sat_id INTEGER PRIMARY KEY,
    sat_name TEXT NOT NULL,
    lnb1 INTEGER DEFAULT 0,
    lnb2 INTEGER DEFAULT 0,
    diseqc11 INTEGER DEFAULT 0,
    diseqc12_pos INTEGER DEFAULT 0,
    diseqc_version INTEGER DEFAULT 0,
    diseqc10 INTEGER DEFAULT 0,
    lnb_power INTEGER DEFAULT 1,
    switch_22K INTEGER DEFAULT 0,
    switch_12V INTEGER DEFAULT 0,
    longitude_direct INTEGER DEFAULT 0,
    reserved INTEGER DEFAULT 0,
    longitude REAL NOT NULL,
    unicable_para INTEGER DEFAULT 0
);

CREATE TABLE tp (
    tp_id INTEGER PRIMARY KEY,
    sat_id INTEGER NOT NULL,
    frequency INTEGER NOT NULL,
    symbol_rate INTEGER NOT NULL,
    polar INTEGER DEFAULT 0,
    country INTEGER,
    detect INTEGER DEFAULT 0
);

CREATE TABLE config (
    name TEXT PRIMARY KEY,
    value TEXT
);

INSERT INTO sat (sat_id, sat_name, longitude, longitude_direct, lnb1, switch_22K) VALUES
    (1, 'AsiaSat 7', 105.5, 0, 3, 0),
    (2, 'ChinaSat 6B', 115.5, 0, 3, 0),
    (3, 'Palapa D', 113.0, 0, 3, 0),
    (4, 'Thaicom 8', 78.5, 0, 0, 2),
    (5, 'GSAT-15', 93.5, 0, 0, 2),
    (6, 'NigComSat 1R', 42.5, 0, 0, 2),
    (7, 'Star One C2', 70.0, 1, 3, 0);

INSERT INTO tp (tp_id, sat_id, frequency, symbol_rate, polar, country, detect) VALUES
    (1, 1, 3760, 26000, 0, 0, 1),
    (2, 1, 3960, 27500, 0, NULL, 0),
    (3, 1, 4000, 26850, 0, NULL, 0),
    (4, 2, 3840, 27500, 0, 0, 1),
    (5, 2, 4040, 27500, 0, NULL, 0),
    (6, 3, 3880, 30000, 0, 2, 1),
    (7, 3, 4080, 30000, 1, NULL, 0),
    (8, 4, 11480, 30000, 1, 3, 1),
    (9, 4, 12272, 30000, 0, NULL, 0),
    (10, 5, 11090, 29500, 0, 1, 1),
    (11, 5, 11170, 29500, 0, NULL, 0),
    (12, 5, 11490, 29500, 1, NULL, 0),
    (13, 6, 11010, 30000, 0, 5, 1),
    (14, 6, 12640, 30000, 1, NULL, 0),
    (15, 7, 3770, 4440, 0, 4, 1),
    (16, 7, 3880, 7500, 1, NULL, 0);

INSERT INTO config (name, value) VALUES
    ('database', '2026.08.01'),
    ('CurrentTpID', '1'),
    ('Customer', '0'),
    ('CurrentBuzzer', '1'),
    ('GPSLong', '112.91'),
    ('GPSLati', '22.89'),
    ('GPSLongDirect', '1'),
    ('GPSLatiDirect', '1'),
    ('GPSAutoManual', '0'),
    ('OffsetAngle', '0.0'),
    ('AdVersion', '0'),
    ('CurrentSpecSID', '0'),
    ('CurrentSpecDID', '0'),
    ('CurrentSpec22KID', '0'),
    ('CurrentSpecPID', '0'),
    ('Detected_Country', '0');
