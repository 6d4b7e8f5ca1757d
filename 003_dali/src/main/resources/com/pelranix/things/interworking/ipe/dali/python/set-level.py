"""set-level.py ADDR LEVEL: sets the arc power level (0-254) of the control gear at short address ADDR."""
import sys

from bus import Bus

bus = Bus()
bus.direct_arc_power(int(sys.argv[1]), int(sys.argv[2]))
bus.close()
