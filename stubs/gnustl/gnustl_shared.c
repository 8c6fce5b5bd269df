/*
 * Stand-in for the NDK's gnustl_shared C++ runtime, which MainActivity loads before the option
 * library. The option library here is plain C and needs nothing from it, so it is empty.
 */
