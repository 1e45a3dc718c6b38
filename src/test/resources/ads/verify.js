// a verification script: the measurement tests only check that it is loaded
