// Stand-in for Fast Android Networking (com.androidnetworking.common.Priority): request priority, accepted and ignored.
package com.androidnetworking.common

enum class Priority { LOW, MEDIUM, HIGH }
