// Stand-in for Vungle's error type (not served by any registry here).
package com.vungle.warren.error

class VungleException(val exceptionCode: Int) : Exception("Vungle error $exceptionCode (stand-in: no ad)")
