package app.rfid2

import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION
import com.zebra.rfid.api3.INVENTORY_STATE
import com.zebra.rfid.api3.RFIDReader
import com.zebra.rfid.api3.SESSION
import com.zebra.rfid.api3.SL_FLAG

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * ReaderDiagnostics — công cụ chẩn đoán: đọc/ghi config của đầu đọc và ghi log (Logcat tag RFIDDIAG).
 */
internal object ReaderDiagnostics {

    // ====== Thống kê tag ======
    // key=EPC, value=TagStat(số lần báo, tổng tagSeen, tổng/min/max RSSI) -> RSSI trung bình
    val tagStats = ConcurrentHashMap<String, TagStat>()
    @Volatile
    var inventoryRunning = false   // chỉ gom tag khi đang inventory

    // ====== Pin ======
    @Volatile
    var batteryLevel = -1
    @Volatile
    var batteryCharging = false

    /** Ghi vào Logcat tag RFIDDIAG -> đọc bằng `adb logcat RFIDDIAG:I` */
    fun log(msg: String) {
        android.util.Log.i("RFIDDIAG", msg)
    }

    /**
     * Ghi các tham số RF vào antennaRfConfig + singulationControl + region.
     * Mỗi nhóm tham số được đọc lại ngay để xác nhận firmware CHẤP NHẬN.
     * cfg có thể chứa: power, rfmode, tari, sens, session, tagpop, target, dpo, unique, tagfocus, region, hop
     */
    fun applyConfig(r: RFIDReader, cfg: Map<String, String>) {
        // Only antenna 1 is read or written; every group below targets it.
        val ant = 1
        // --- Nhóm 1: công suất / RF mode / Tari / độ nhạy ---
        val power = cfg["power"]?.toIntOrNull()
        val rfmode = cfg["rfmode"]?.toLongOrNull()
        val tari = cfg["tari"]?.toLongOrNull()
        val sens = cfg["sens"]?.toIntOrNull()
        if (power != null || rfmode != null || tari != null || sens != null) {
            try {
                // Read-modify-write: the current RF config is fetched first so fields not given in
                // cfg keep their present values.
                val rf = r.Config.Antennas.getAntennaRfConfig(ant)
                power?.let { rf.setTransmitPowerIndex(it) }
                rfmode?.let { rf.setrfModeTableIndex(it) }
                tari?.let { rf.setTari(it) }
                sens?.let { rf.setReceiveSensitivityIndex(it) }
                r.Config.Antennas.setAntennaRfConfig(ant, rf)
                // đọc lại để xác nhận
                val chk = r.Config.Antennas.getAntennaRfConfig(ant)
                log(
                    "OK rfconfig -> powerIdx=${chk.transmitPowerIndex} rfModeIdx=${chk.getrfModeTableIndex()} " +
                        "tari=${chk.tari} sensIdx=${chk.receiveSensitivityIndex}"
                )
            } catch (t: Throwable) {
                // Any exception fails the whole RF group and is only logged. The next groups still
                // run because each has its own try.
                log("FAIL rfconfig (power=$power rfmode=$rfmode tari=$tari sens=$sens): ${t.message}")
            }
        }
        // --- Nhóm 2: singulation (session / tagpop / target) ---
        val sess = cfg["session"]?.toIntOrNull()
        val tagpop = cfg["tagpop"]?.toIntOrNull()
        val target = cfg["target"]
        if (sess != null || tagpop != null || target != null) {
            try {
                val sc = r.Config.Antennas.getSingulationControl(ant)
                if (sess != null) {
                    // Any value other than 0, 1 or 2, negatives included, selects S3.
                    sc.session = when (sess) {
                        0 -> SESSION.SESSION_S0
                        1 -> SESSION.SESSION_S1
                        2 -> SESSION.SESSION_S2
                        else -> SESSION.SESSION_S3
                    }
                }
                // toShort keeps the low 16 bits, so 70000 becomes 4464.
                if (tagpop != null) sc.tagPopulation = tagpop.toShort()
                if (target != null) {
                    // Only "A" or "B", in any case, pick a single state; "AB" or anything else
                    // selects AB flip. If Action is null, none of the three action settings are
                    // applied.
                    sc.Action?.inventoryState = when (target.uppercase()) {
                        "A" -> INVENTORY_STATE.INVENTORY_STATE_A
                        "B" -> INVENTORY_STATE.INVENTORY_STATE_B
                        else -> INVENTORY_STATE.INVENTORY_STATE_AB_FLIP
                    }
                    // The SL flag and state-aware setting are written only when a target is given.
                    sc.Action?.setSLFlag(SL_FLAG.SL_ALL)
                    sc.Action?.setPerformStateAwareSingulationAction(false)
                }
                r.Config.Antennas.setSingulationControl(ant, sc)
                val chk = r.Config.Antennas.getSingulationControl(ant)
                log(
                    "OK sing -> session=${chk.session} tagPop=${chk.tagPopulation} " +
                        "invState=${chk.Action?.inventoryState}"
                )
            } catch (t: Throwable) {
                log("FAIL singulation: ${t.message}")
            }
        }
        // --- DPO / unique / tag focus ---
        cfg["dpo"]?.let {
            try {
                r.Config.setDPOState(
                    if (it == "1") DYNAMIC_POWER_OPTIMIZATION.ENABLE
                    else DYNAMIC_POWER_OPTIMIZATION.DISABLE
                )
                log("OK dpo=${r.Config.getDPOState()}")
            } catch (t: Throwable) {
                log("FAIL dpo: ${t.message}")
            }
        }
        cfg["unique"]?.let {
            try {
                // Only "1" turns it on, as with dpo and tagfocus.
                r.Config.setUniqueTagReport(it == "1")
                log("OK uniqueTagReport=${r.Config.getUniqueTagReport()}")
            } catch (t: Throwable) {
                log("FAIL uniqueTagReport: ${t.message}")
            }
        }
        cfg["tagfocus"]?.let {
            try {
                com.zebra.rfid.api3.ImpinjExtensions(r).setTagFocus(it == "1", 0.toShort())
                log("OK tagfocus=$it")
            } catch (t: Throwable) {
                log("FAIL tagfocus: ${t.message}")
            }
        }
        // --- region (+ hop) ---
        cfg["region"]?.let { region ->
            val hop = cfg["hop"] == "0"
            // hop equal to "0" turns hopping off; any other value, or no hop key, leaves hopping
            // on.
            val hopOn = !hop
            try {
                val caps = r.ReaderCapabilities
                val regs = caps?.SupportedRegions
                var okRegion = false
                var channels: Array<String>? = null
                for (i in 0 until (regs?.length() ?: 0)) {
                    // The !! cannot fail here because the loop runs zero times when regs is null.
                    val ri = regs!!.getRegionInfo(i)
                    // This is a substring match, and the first listed region whose code contains
                    // the given text is used.
                    if (ri.regionCode.contains(region)) {
                        channels = ri.supportedChannels
                        okRegion = true
                        break
                    }
                }
                if (!okRegion) {
                    log("FAIL region: firmware khong ho tro ma $region")
                    // This leaves only this region block, and it is the last step of applyConfig
                    // anyway.
                    return@let
                }
                // doc config hien tai roi sua region+hop (+ kenh khi hop)
                val cfg2 = r.Config.getRegulatoryConfig()
                cfg2.region = region
                cfg2.setIsHoppingOn(hopOn)
                // The channel list of the matched region is written only when hopping stays on.
                if (!hop && channels != null) cfg2.setEnabledChannels(channels)
                r.Config.setRegulatoryConfig(cfg2)
                val chk = r.Config.getRegulatoryConfig()
                log(
                    "OK region -> ${chk.getRegion()} hopOn=${chk.isHoppingon} " +
                        "chans=${chk.getEnabledchannels()?.joinToString()}"
                )
            } catch (t: Throwable) {
                log("FAIL region=$region: ${t.message}")
            }
        }
    }

    /**
     * CHANSWEEP: quet tung kenh cua region (mac dinh FCC).
     * Moi vong: set 1 kenh -> inventory ctime -> log unique + RSSI trung binh tung tag.
     */
    fun chanSweep(r: RFIDReader, cfg: HashMap<String, String>) {
        val region = cfg["region"] ?: "FCC"
        val ctime = cfg["ms"]?.toIntOrNull() ?: 1200
        val chansCsv = cfg["chans"]
        // Blank entries are dropped. An empty or missing list falls through to reading the
        // channels of the region.
        var channels: Array<String>? = chansCsv?.split(",")?.filter { it.isNotBlank() }?.toTypedArray()
        if (channels == null || channels.size == 0) {
            // Turning hopping on for the region makes the reader report its full enabled channel
            // list. This changes the live regulatory config.
            channels = try {
                val cfg2 = r.Config.getRegulatoryConfig()
                cfg2.region = region
                cfg2.setIsHoppingOn(true)
                r.Config.setRegulatoryConfig(cfg2)
                r.Config.getRegulatoryConfig().getEnabledchannels()
            } catch (t: Throwable) {
                log("FAIL chansweep doc kenh: ${t.message}"); return
            }
        }
        if (channels == null || channels.size == 0) {
            log("FAIL chansweep: khong lay duoc kenh cua region $region"); return
        }
        val ordered = channels.sortedWith(NumericStringComparator())
        log("### CHANSWEEP region=$region n=${ordered.size} ms=$ctime")
        for (chan in ordered) {
            try {
                val cfg2 = r.Config.getRegulatoryConfig()
                cfg2.region = region
                cfg2.setIsHoppingOn(false)
                cfg2.setEnabledChannels(arrayOf(chan))
                r.Config.setRegulatoryConfig(cfg2)
            } catch (t: Throwable) {
                // If the channel cannot be set, it is skipped and the sweep continues with the
                // next one.
                log("CHAN $chan SET-FAIL ${t.message}"); continue
            }
            // A failed perform skips logging for this channel. tagStats was already cleared.
            if (!runInventory(r, ctime)) continue
            val sb = StringBuilder()
            // The keys are copied first so reports arriving during logging do not disturb
            // iteration.
            for (k in tagStats.keys.toList()) {
                val c = tagStats[k] ?: continue
                val reports = c.reports
                // Integer division truncates toward zero. A sum of -125 over 2 reports gives -62.
                val avg = if (reports > 0) c.rssiSum / reports else 0
                // Each entry is the last 4 characters of the EPC, followed by the average over the
                // report count.
                sb.append("${k.takeLast(4)}=$avg/${c.reports} ")
            }
            log("CHAN $chan unique=${tagStats.size} $sb")
        }
        log("### CHANSWEEP xong (nho dat lai region truoc khi dung that)")
    }

    /** Chạy inventory ctime ms (xóa tagStats trước), dừng, đợi 350ms. false nếu perform lỗi. */
    fun runInventory(r: RFIDReader, ctime: Int): Boolean {
        // Stats are cleared before the running flag is set, so the result holds only tags from
        // this inventory.
        tagStats.clear()
        try { r.Actions.purgeTags() } catch (_: Throwable) {}
        inventoryRunning = true
        try {
            r.Actions.Inventory.perform()
        } catch (t: Throwable) {
            inventoryRunning = false
            log("FAIL perform: ${t.message}")
            return false
        }
        try { Thread.sleep(ctime.toLong()) } catch (_: InterruptedException) {}
        try { r.Actions.Inventory.stop() } catch (_: Throwable) {}
        // inventoryRunning stays true through this wait so reports delivered after stop still get
        // counted.
        try { Thread.sleep(350) } catch (_: InterruptedException) {}
        inventoryRunning = false
        return true
    }

    /** Đọc & ghi log toàn bộ config/capability hiện tại.
     *  Mỗi bloc bọc try/catch riêng nên 1 lỗi KHÔNG làm dừng phần còn lại. */
    @Throws(IOException::class)
    fun printReaderInfo(r: RFIDReader) {
        val caps = r.ReaderCapabilities
        log("== READER ==")
        // refresh pin truoc khi doc
        try { r.Config.getDeviceStatus(true, false, false) } catch (_: Throwable) {}
        log("battery=$batteryLevel charging=$batteryCharging")
        log(
            "model=${caps?.modelName} fw=${caps?.firwareVersion} sn=${caps?.serialNumber} " +
                "country=${caps?.countryCode} std=${caps?.communicationStandard} hoppingCap=${caps?.isHoppingEnabled}"
        )
        // The fallback log runs both when caps is null and when the table is empty.
        caps?.transmitPowerLevelValues?.takeIf { it.isNotEmpty() }?.let {
            log("powerTable n=${it.size} min=${it.firstOrNull()} max=${it.lastOrNull()} dau=${it.joinToString(",")}")
        } ?: log("powerTable TRONG")
        caps?.receiveSensitivityValues?.takeIf { it.isNotEmpty() }?.let {
            log("sensTable n=${it.size} min=${it.firstOrNull()} max=${it.lastOrNull()}")
        }
        caps?.fixedFreqValues?.takeIf { it.isNotEmpty() }?.let {
            log("fixedFreq n=${it.size} -> ${it.joinToString()}")
        }
        // region/kenh CHINH XAC firmware dang dung
        try {
            val rc = r.Config.getRegulatoryConfig()
            log("REGION=${rc.getRegion()} std=${rc.standardName} hopOn=${rc.isHoppingon} chans=${rc.getEnabledchannels()?.joinToString()}")
        } catch (t: Throwable) { log("doc region LOI: ${t.message}") }
        // danh sach region firmware HO TRO that
        try {
            val regs = caps?.SupportedRegions
            val n = regs?.length() ?: 0
            val sb = StringBuilder()
            for (i in 0 until n) {
                // The !! is safe because n is 0 whenever regs is null.
                val ri = regs!!.getRegionInfo(i)
                sb.append("${ri.regionCode}(${ri.name}) ")
            }
            log("supportedRegions n=$n -> $sb")
        } catch (t: Throwable) { log("doc supportedRegions LOI: ${t.message}") }
        try {
            val rf = r.Config.Antennas.getAntennaRfConfig(1)
            log(
                "ant1 powerIdx=${rf.transmitPowerIndex} rfModeIdx=${rf.getrfModeTableIndex()} tari=${rf.tari} " +
                    "sensIdx=${rf.receiveSensitivityIndex} freqIdx=${rf.transmitFrequencyIndex} env=${rf.environment_mode}"
            )
        } catch (t: Throwable) { log("doc antennaRfConfig LOI: ${t.message}") }
        try {
            val sc = r.Config.Antennas.getSingulationControl(1)
            log(
                "sing session=${sc.session} tagPop=${sc.tagPopulation} transit=${sc.tagTransitTime} " +
                    "invState=${sc.Action?.inventoryState} sl=${sc.Action?.getSLFlag()} stateAware=${sc.Action?.isPerformStateAwareSingulationActionSet}"
            )
        } catch (t: Throwable) { log("doc singulation LOI: ${t.message}") }
        try { log("dpo=${r.Config.getDPOState()}") } catch (t: Throwable) { log("doc dpo LOI: ${t.message}") }
        try { log("uniqueTagReport=${r.Config.getUniqueTagReport()}") } catch (t: Throwable) { log("doc uniqueTagReport LOI: ${t.message}") }
        // RF modes: in day du bang mode (protocol -> mode) de chon index rfmode/tari
        try {
            val modes = r.ReaderCapabilities?.RFModes
            if (modes != null) {
                for (t in 0 until modes.Length()) {
                    val tbl = modes.getRFModeTableInfo(t)
                    log("== RF MODE TABLE $t (protocol=${tbl.getProtocolID()}) n=${tbl.length()} ==")
                    for (i in 0 until tbl.length()) {
                        val e = tbl.getRFModeTableEntryInfo(i)
                        log(
                            "  rfmode idx=$i modeId=${e.modeIdentifer} bdr=${e.bdrValue} mod=${e.modulation} " +
                                "dr=${e.divideRatio} flm=${e.forwardLinkModulationType} " +
                                "tari=${e.minTariValue}..${e.maxTariValue}/${e.stepTariValue}"
                        )
                    }
                }
            }
        } catch (t: Throwable) { log("doc rfModes LOI: ${t.message}") }
    }

    /**
     * Returns the index of the last power table entry, or 270 when capabilities or the table are
     * missing or empty.
     */
    fun getMaxPower(r: RFIDReader): Int =
        r.ReaderCapabilities?.transmitPowerLevelValues?.let { it.size - 1 }?.takeIf { it >= 0 } ?: 270

    /** Ghi nhận 1 tag (chỉ khi đang inventory). */
    fun recordTag(relPwr: Int, tagSeen: Int, epc: String?) {
        // Reports outside runInventory and reports with a null EPC are dropped.
        if (!inventoryRunning || epc == null) return
        // getOrPut on the concurrent map yields one shared TagStat per EPC. Min and max start at
        // the opposite extremes so the first report sets both.
        val t = tagStats.getOrPut(epc) {
            TagStat().apply {
                rssiMin = Int.MAX_VALUE
                rssiMax = Int.MIN_VALUE
            }
        }
        // Locking per tag keeps the counter and RSSI updates consistent when callbacks run on
        // several threads.
        synchronized(t) {
            t.reports++
            t.seen += tagSeen
            t.rssiSum += relPwr
            if (relPwr < t.rssiMin) t.rssiMin = relPwr
            if (relPwr > t.rssiMax) t.rssiMax = relPwr
        }
    }

    /** Inventory ctime ms -> báo unique count + RSSI raw. */
    fun runAndReport(r: RFIDReader, ctime: Int, label: String): Int {
        val start = System.currentTimeMillis()
        // A failed perform returns 0, the same as an inventory that saw no tags.
        if (!runInventory(r, ctime)) return 0
        // elapsed includes stop and the 350 ms wait, so ms=4000 logs about 4350 or more.
        val elapsed = System.currentTimeMillis() - start
        val unique = tagStats.keys.toList()
        log("RESULT label=$label ms=$elapsed unique=${unique.size} battery=$batteryLevel")
        // Log từng tag (EPC + RSSI raw) để phân tích
        for (epc in unique) {
            val s = tagStats[epc] ?: continue
            val reports = s.reports
            val avg = if (reports > 0) s.rssiSum / reports else 0
            log("  TAG $epc reports=$reports seen=${s.seen} rssiMin=${s.rssiMin} rssiMax=${s.rssiMax} rssiAvg=$avg")
        }
        log("RESULT_END label=$label unique=${unique.size}")
        return unique.size
    }

    /**
     * SWEEP tự động — chạy tuần tự nhiều cấu hình, log kết quả so sánh.
     * Thứ tự: A=nguyên trạng -> thêm từng yếu tố. Tham số: ms (mỗi lần inventory).
     * Sau cùng áp dụng cấu hình TỐT NHẤT.
     */
    fun sweep(r: RFIDReader, cfg: HashMap<String, String>) {
        val ctime = cfg["ms"]?.toIntOrNull() ?: 4000
        val pmax = getMaxPower(r)
        val capsSens = r.ReaderCapabilities?.receiveSensitivityValues
        val maxSens = capsSens?.takeIf { it.isNotEmpty() }?.lastIndex
        // Insertion order is kept so the summary lists the steps in the order they ran.
        val results = LinkedHashMap<String, Int>()

        log("### SWEEP bat dau: ms=$ctime pmaxIdx=$pmax")
        fun step(label: String): Int {
            val n = runAndReport(r, ctime, label)
            // A repeated label overwrites the earlier result.
            results[label] = n
            return n
        }

        // A. nguyên trạng
        step("1-nguyen trang")
        // B. + công suất max + DPO off
        applyConfig(r, mapOf("power" to pmax.toString(), "dpo" to "0"))
        step("2-power max + DPO off")
        // C. + S0 + tagpop cao
        applyConfig(r, mapOf("session" to "0", "tagpop" to "4", "target" to "AB"))
        step("3-S0 + tagpop4")
        // D. + tagfocus off + unique off
        applyConfig(r, mapOf("tagfocus" to "0", "unique" to "0"))
        step("4-tagfocus off")
        // E. + sens max
        if (maxSens != null) {
            applyConfig(r, mapOf("sens" to maxSens.toString()))
            step("5-sens max")
        }
        // F. rfmode index lần lượt — thử tối đa 8 mode đầu của bảng 0, dừng ở lỗi đầu tiên
        var bestRf = -1
        // An rfmode becomes best only by beating every earlier step, including steps 1 to 5.
        var bestRfN = results.values.maxOrNull() ?: 0
        try {
            val modes = r.ReaderCapabilities?.RFModes
            if (modes != null && modes.Length() > 0) {
                val tbl = modes.getRFModeTableInfo(0)
                // At most the first 8 entries of table 0 are tried.
                val maxTry = minOf(tbl.length(), 8)
                for (i in 0 until maxTry) {
                    val e = tbl.getRFModeTableEntryInfo(i)
                    try {
                        val lbl = "6-rfmode$i(bdr=${e.bdrValue},${e.modulation})"
                        // Each mode is paired with its own minimum Tari.
                        applyConfig(r, mapOf("rfmode" to i.toString(), "tari" to e.minTariValue.toString()))
                        // applyConfig only logs a refusal, so the read-back decides: a mode the
                        // firmware did not take ends the loop like an exception.
                        val chk = r.Config.Antennas.getAntennaRfConfig(1)
                        check(chk.getrfModeTableIndex() == i.toLong() && chk.tari == e.minTariValue) { "rfmode $i not applied" }
                        val n = runAndReport(r, ctime, lbl)
                        results[lbl] = n
                        // The comparison is strict, so on a tie the earlier result is kept.
                        if (n > bestRfN) { bestRfN = n; bestRf = i }
                    } catch (t: Throwable) {
                        log("sweep rfmode LOI: ${t.message}")
                        // The first exception ends the rfmode loop. The modes already tried keep
                        // their results.
                        break
                    }
                }
            }
        } catch (t: Throwable) { log("sweep rfmode LOI: ${t.message}") }

        log("### SWEEP TONG KET")
        results.forEach { (k, v) -> log("  $k -> unique=$v") }

        // Áp cấu hình tốt nhất sau cùng (power/DPO/S0/tagpop + rfmode tốt nhất nếu có)
        val best = HashMap<String, String>()
        // The final config is fixed: max power, DPO off, S0, tagpop 4. Sensitivity, tagfocus,
        // unique and target are not reapplied here. The reader keeps whatever the last sweep step
        // set for them.
        best["power"] = pmax.toString()
        best["dpo"] = "0"
        best["session"] = "0"
        best["tagpop"] = "4"
        // rfmode is applied only if some mode beat every earlier step. Otherwise the last tried
        // mode stays active.
        if (bestRf >= 0) best["rfmode"] = bestRf.toString()
        applyConfig(r, best)
        log("### SWEEP xong. Ap cau hinh tot nhat: $best (unique=$bestRfN)")
    }
}
