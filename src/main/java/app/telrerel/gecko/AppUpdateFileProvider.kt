package app.telrerel.gecko

import N1.c_2

/**
 * Adds no members; all behaviour comes from the base class.
 */
class AppUpdateFileProvider : c_2()
