"""set-level.py ADDR LEVEL HOST PORT: sets the arc power level (0-254) of the control gear at short address ADDR."""
import sys

from bus import Bus

bus = Bus(sys.argv[3], sys.argv[4])
bus.direct_arc_power(int(sys.argv[1]), int(sys.argv[2]))
bus.close()
