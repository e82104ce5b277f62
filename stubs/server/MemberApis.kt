// Stand-in for the app's member server, for local runs and tests: member handlers (sign-up,
// sign-in, profile, passwords, mobile change, upgrade, push token, missions, sign-out).
package stubserver

val memberRoutes: Map<String, Handler> = mapOf(
    "phoneverification/v1" to { c -> c.phoneVerification() },
    "reg/createmember/v1" to { c -> c.createMember() },
    "signin/v1" to { c -> c.signIn() },
    "member/signout/v1" to { c -> c.signOut() },
    "member/reload/v1" to { c -> ok("data" to c.st.userInfo(c.member())) },
    "member/update/v1" to { c -> c.updateMember() },
    "member/upgrade/v1" to { c -> c.upgrade() },
    "member/resetpassword/v1" to { c -> c.resetPassword() },
    "member/forgotupd/sms/v1" to { c -> c.forgotSms() },
    "member/forgotupd/verify/v1" to { c -> c.forgotVerify() },
    "member/forgotupd/reset/v1" to { c -> c.forgotReset() },
    "member/changemobile/sms/v1" to { c -> c.changeMobileSms(byIdentity = true) },
    "member/changemobile/sms/v2" to { c -> c.changeMobileSms(byIdentity = false) },
    "member/changemobile/v1" to { c -> c.changeMobile() },
    "member/fcm/token/v1" to { c -> c.fcmToken() },
    "member/used/v1" to { c -> c.member().usedAt.add(c.str("usedAt").ifEmpty { c.st.now().format(Fmt.DT) }); ok() },
    "task/v1" to { c -> c.tasks() },
)

private fun Call.phoneVerification(): Map<String, Any?> {
    val mobile = str("mobile")
    st.requireMobileFormat(mobile)
    if (st.memberByMobile(mobile) != null) throw ApiFail("0201", "此手機號碼已註冊")
    st.sendCode("register", mobile)
    return ok()
}

private fun Call.createMember(): Map<String, Any?> {
    val mobile = str("mobile")
    st.requireMobileFormat(mobile)
    if (st.memberByMobile(mobile) != null) throw ApiFail("0201", "此手機號碼已註冊")
    if (str("password").isEmpty()) throw ApiFail("0103", "請輸入密碼")
    st.checkCode("register", mobile, str("verificationCode"), consume = true)
    val m = Member(st.nextId(), mobile, str("password"), st.newReferralCode(), st.now())
    st.members[m.id] = m
    return ok("jwt" to jwtFor(m, str("deviceName")), "data" to st.userInfo(m))
}

private fun Call.signIn(): Map<String, Any?> {
    val m = st.memberByMobile(str("mobile")) ?: throw ApiFail("0102", "帳號不存在")
    if (m.password != str("password")) throw ApiFail("0101", "密碼錯誤")
    return ok("jwt" to jwtFor(m, str("deviceName")), "data" to st.userInfo(m))
}

/** Ends the session the token names; answers success whatever the token, as logging out locally follows anyway. */
private fun Call.signOut(): Map<String, Any?> {
    memberOrNull()?.let { sessionId()?.let { id -> st.sessions.remove(id) } }
    return ok()
}

private fun Call.updateMember(): Map<String, Any?> {
    val m = member()
    val email = str("email")
    if (email.isNotEmpty() && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw ApiFail("0311", "電子信箱格式錯誤")
    m.email = email
    m.address = Address.of(body.obj("address"))
    m.updatedAt = st.now()
    return ok("data" to mapOf("updatedAt" to m.updatedAt.format(Fmt.DT)))
}

private fun Call.upgrade(): Map<String, Any?> {
    val m = member()
    if (m.level == "20") throw ApiFail("0319", "已是饗樂會員")
    if (str("name").isEmpty() || str("birthday").isEmpty()) throw ApiFail("0320", "請填寫姓名與生日")
    val code = str("recommended").trim()
    val referrer = if (code.isEmpty()) null else
        st.members.values.firstOrNull { it.referralCode.equals(code, ignoreCase = true) && it.id != m.id }
            ?: throw ApiFail("0310", "推薦人代碼有誤，請重新輸入")
    val idNo = str("identityNo")
    if (idNo.isNotEmpty() && st.members.values.any { it.id != m.id && it.identityNo == idNo }) throw ApiFail("0318", "會員認證號碼已存在，請重新輸入")
    m.name = str("name"); m.identityNo = idNo; m.gender = str("gender"); m.birthday = str("birthday")
    m.email = str("email"); m.address = Address.of(body.obj("address")); m.level = "20"; m.updatedAt = st.now()
    val upgradeMission = st.mission(1)
    val referral = st.mission(2)
    val upgradeBonus = upgradeMission?.i("bonus") ?: 0
    st.addPoints(m, "升級禮", "升級饗樂會員", upgradeBonus)
    m.missionsDone += 1
    if (referrer != null && referral != null) {
        m.recommendedBy = referrer.id
        st.addPoints(m, "好友推薦禮", "受推薦加入", referral.i("recommendedBonus"))
        val open = referral.s("expiresInDays").isEmpty() || !st.today().isAfter(st.day(referral.i("expiresInDays")))
        if (open && referrer.referredCount < referral.i("refMaxCount")) {
            referrer.referredCount++
            st.addPoints(referrer, "好友推薦禮", "推薦好友 ${m.mobile.takeLast(3)}", referral.i("referrerBonus"))
        }
    }
    return ok("upgradeBonus" to upgradeBonus.toString(), "referrerBonus" to (referral?.i("referrerBonus") ?: 0).toString(),
        "data" to st.userInfo(m))
}

private fun Call.resetPassword(): Map<String, Any?> {
    val m = member()
    if (m.password != str("passwordOld")) throw ApiFail("0314", "舊密碼錯誤")
    if (str("password").isEmpty()) throw ApiFail("0103", "請輸入密碼")
    m.password = str("password")
    m.updatedAt = st.now()
    return ok("data" to mapOf("updatedAt" to m.updatedAt.format(Fmt.DT)))
}

private fun Call.forgotMember(): Member {
    val mobile = str("mobile")
    requireMobileToken(mobile)
    return st.memberByMobile(mobile) ?: throw ApiFail("0317", "帳號不存在")
}

private fun Call.forgotSms(): Map<String, Any?> {
    st.sendCode("forgot", forgotMember().mobile)
    return ok()
}

private fun Call.forgotVerify(): Map<String, Any?> {
    val m = forgotMember()
    st.checkCode("forgot", m.mobile, str("verificationCode"), consume = false)
    return ok("birthday" to m.birthday)
}

private fun Call.forgotReset(): Map<String, Any?> {
    val m = forgotMember()
    st.checkCode("forgot", m.mobile, str("verificationCode"), consume = false)
    if (m.birthday.isNotEmpty() && m.birthday != str("birthday")) throw ApiFail("0316", "生日驗證錯誤")
    if (str("password").isEmpty()) throw ApiFail("0103", "請輸入密碼")
    st.codes.remove("forgot:${m.mobile}")
    m.password = str("password")
    m.updatedAt = st.now()
    st.sessions.values.removeIf { it == m.id }
    return ok("data" to mapOf("updatedAt" to m.updatedAt.format(Fmt.DT)))
}

/** v1 proves the member by identity number ("0312"), v2 by password as tkt ("0101"). */
private fun Call.changeMobileSms(byIdentity: Boolean): Map<String, Any?> {
    val m = member()
    val mobile = str("mobile")
    if (byIdentity) {
        if (m.identityNo.isEmpty() || !m.identityNo.equals(str("identityNo"), ignoreCase = true)) throw ApiFail("0312", "身分證字號有誤")
    } else if (m.password != str("tkt")) throw ApiFail("0101", "密碼錯誤")
    st.requireMobileFormat(mobile)
    if (st.memberByMobile(mobile) != null) throw ApiFail("0315", "此手機號碼已註冊")
    st.sendCode("changemobile", mobile)
    return ok()
}

private fun Call.changeMobile(): Map<String, Any?> {
    val m = member()
    val mobile = str("mobile")
    st.checkCode("changemobile", mobile, str("verificationCode"), consume = false)
    if (st.memberByMobile(mobile) != null) throw ApiFail("0315", "此手機號碼已註冊")
    st.codes.remove("changemobile:$mobile")
    m.mobile = mobile
    m.updatedAt = st.now()
    return ok("data" to mapOf("updatedAt" to m.updatedAt.format(Fmt.DT)))
}

/** Stores the push token and answers the topics: everyone, the member's level, each store (subscribed when a favourite). */
private fun Call.fcmToken(): Map<String, Any?> {
    val m = member()
    m.fcmToken = str("token")
    val topics = mutableListOf(
        mapOf("topic" to "all", "subscribe" to true),
        mapOf("topic" to "level10", "subscribe" to (m.level == "10")),
        mapOf("topic" to "level20", "subscribe" to (m.level == "20")))
    st.seed.stores.forEach { topics += mapOf("topic" to "store_${it.code}", "subscribe" to (it.code in m.favStores)) }
    return ok("data" to mapOf("topics" to topics))
}

private fun Call.tasks(): Map<String, Any?> {
    val m = member()
    val list = st.seed.missions.filter { it.s("expiresInDays").isEmpty() || !st.today().isAfter(st.day(it.i("expiresInDays"))) }.map {
        linkedMapOf("id" to it.i("id"), "name" to it.s("name"), "bonus" to it.i("bonus"),
            "expiredAt" to (if (it.s("expiresInDays").isEmpty()) "" else st.day(it.i("expiresInDays")).format(Fmt.D)),
            "referrerBonus" to it.i("referrerBonus"), "recommendedBonus" to it.i("recommendedBonus"),
            "refMaxCount" to it.i("refMaxCount"), "refCurrentCount" to (if (it.i("id") == 2) m.referredCount else 0))
    }
    return ok(*st.pointFields(m), "data" to list)
}
