"""Builds the sample map package: python3 build.py <zip file>.

The zip holds map.json, map_resources.json, map-config.json and mapdata/query_db.sqlite3,
the database made from query_db.sql.
"""
import os
import sqlite3
import sys
import tempfile
import zipfile

here = os.path.dirname(os.path.abspath(__file__))
target = sys.argv[1]
os.makedirs(os.path.dirname(os.path.abspath(target)), exist_ok=True)
with tempfile.TemporaryDirectory() as tmp:
    db_path = os.path.join(tmp, 'query_db.sqlite3')
    db = sqlite3.connect(db_path)
    with open(os.path.join(here, 'query_db.sql')) as script:
        db.executescript(script.read())
    db.commit()
    db.close()
    with zipfile.ZipFile(target, 'w', zipfile.ZIP_DEFLATED) as package:
        for name in ('map.json', 'map_resources.json', 'map-config.json'):
            package.write(os.path.join(here, name), name)
        package.write(db_path, 'mapdata/query_db.sqlite3')
