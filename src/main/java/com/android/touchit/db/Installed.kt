/*
 * Sugar ORM record holding a nullable appid and installed string.
 */
package com.android.touchit.db

import com.orm.SugarRecord

class Installed(var appid: String?,  var installed: String?) : SugarRecord<Installed>() {
    constructor(): this( null, null)
}
