"""find-ballast.py HOST PORT: prints a JSON array of {addr, type, level} for each control gear present on the DALI bus."""
import json
import sys

from bus import Bus, QUERY_CONTROL_GEAR_PRESENT, QUERY_DEVICE_TYPE, QUERY_ACTUAL_LEVEL, YES

bus = Bus(sys.argv[1], sys.argv[2])
ballasts = []
for address in range(64):
    if bus.query(address, QUERY_CONTROL_GEAR_PRESENT) == YES:
        ballasts.append({
            "addr": address,
            "type": bus.query(address, QUERY_DEVICE_TYPE),
            "level": bus.query(address, QUERY_ACTUAL_LEVEL),
        })
bus.close()
print(json.dumps(ballasts))
