-- The map database of the sample map: mapdata/query_db.sqlite3.
-- Coordinates x, y are metres east and north of the map origin (map_info origin_lon/origin_lat);
-- a level's height is level * floor_height.
CREATE TABLE map_info (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO map_info VALUES ('origin_lon', '13.405'), ('origin_lat', '52.52'), ('floor_height', '4.0');

CREATE TABLE floors (level INTEGER, locale TEXT, name TEXT);
INSERT INTO floors VALUES (0, 'en', 'Ground floor'), (0, 'de', 'Erdgeschoss'),
                          (1, 'en', 'First floor'), (1, 'de', 'Erster Stock');

CREATE TABLE features (id INTEGER PRIMARY KEY, original_serial TEXT UNIQUE, name TEXT, type TEXT,
                       level INTEGER, x REAL, y REAL);
INSERT INTO features VALUES (1, 'room-001', 'Lobby', 'room', 0, 5, 5),
                            (2, 'room-002', 'Cafe', 'shop', 0, 40, 10),
                            (3, 'stair-01', 'Stair', 'stair', 0, 20, 10),
                            (4, 'room-101', 'Meeting room', 'room', 1, 30, 20),
                            (5, 'room-102', 'Office', 'room', 1, 5, 30);

-- The routing graph: nodes on their floors, edges walked both ways.
-- Edge type: 0 walk, 1 stair, 2 lift; weight in metres.
CREATE TABLE routing_nodes (id INTEGER PRIMARY KEY, x REAL, y REAL, floor INTEGER);
INSERT INTO routing_nodes VALUES (1, 0, 0, 0), (2, 10, 0, 0), (3, 20, 0, 0), (4, 20, 10, 0),
                                 (5, 0, 20, 0), (6, 20, 10, 1), (7, 20, 20, 1), (8, 30, 20, 1),
                                 (9, 0, 20, 1);
CREATE TABLE routing_edges (id INTEGER PRIMARY KEY, source INTEGER, target INTEGER, weight REAL,
                            type INTEGER);
INSERT INTO routing_edges VALUES (1, 1, 2, 10, 0), (2, 2, 3, 10, 0), (3, 3, 4, 10, 0), (4, 1, 5, 20, 0),
                                 (5, 4, 6, 15, 1), (6, 5, 9, 30, 2), (7, 6, 7, 10, 0), (8, 7, 8, 10, 0),
                                 (9, 9, 7, 20, 0);
