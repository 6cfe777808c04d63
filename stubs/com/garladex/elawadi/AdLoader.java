// Stand-in for the ad service's loader (not rebuilt here): the screen only keeps a reference.
package com.garladex.elawadi;

final class AdLoader {
}
