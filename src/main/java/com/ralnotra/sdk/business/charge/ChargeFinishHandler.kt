/*
 * Passes verified purchases to the game's charge callback while keeping one notification per uid
 * and product in flight, and records finished orders so that a modNotify request is sent for each
 * until it succeeds. dispatchTran reads the stored version or notify_record on the manager's
 * executor and posts it to a bus handler, which finishes the transaction, holds it in a TransGroup
 * or notifies it. finishOrder then finishes the notified transaction, dispatches the group's best
 * held one and queues the notify record. NotifyRetrier writes notify_record rows with status 0,
 * posts modNotify for them and sets each to 1 on success, while a RetryLoop resends rows still at
 * 0.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.Flow998_DataCharge
import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.ErrorMapper
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.RetryCycleState
import com.ralnotra.sdk.common.executor.RetryLoop
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.executor.SerialQueue
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.storage.DatabaseManager
import com.ralnotra.sdk.common.storage.Storage
import io.github.aakira.napier.Napier
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.atomic

internal class ChargeFinishHandler(val manager: ChargeManager) {
    /**
     * Uses the manager's executor as its serial queue and the manager's storage as its database.
     */
    private val notifier = NotifyRetrier(manager.executor, manager.storage)
    private val pendingTrans = mutableMapOf<String, PlatformTransaction>() // key为orderSn
    /**
     * Later purchases of one product by one uid wait here for the one being notified.
     */
    private val groupedTrans = mutableMapOf<String, TransGroup>() // key为uid^productId

    fun start() {
        LOG.log { "startNotifyServer" }
        notifier.stop()
    }

    /**
     * With ignoreOrderState set, no version check, grouping or notify_record lookup is done, and
     * the callback fires at once.
     */
    fun dispatchTran(tran: PlatformTransaction, result: ChargeTransactionHandler.VerifyResult, ignoreOrderState: Boolean = false) {
        if (ignoreOrderState) {
            directNotify(tran, result)
            return
        }
        // The group key takes the uid from the verify result, while finishOrder uses tran.uid;
        // both must match for the group to be found again.
        val key = result.uid
        // The handler receives the value posted from the executor block below. Null means the
        // order was already notified and nothing is done. An empty string means there is no stored
        // version.
        val verId = EventBus.get().register<String?> { _, data, _ ->
            if (data == null) return@register
            // Pending transactions skip the version check and grouping and are notified straight
            // away.
            if (!tran.isPending) {
                if (tran.isVerified) {
                    // E.g. stored "5" with version "4" or "5" finishes silently; version "6" goes
                    // on to grouping.
                    val transVersion = tran.version
                    Napier.i { "handle - tran:$tran, data:$data, version:$transVersion" }
                    // Versions are compared as strings. If the stored data is not below this
                    // transaction's version, the transaction is finished without a callback.
                    if (transVersion.isNotEmpty() && data!! >= transVersion) {
                        tran.finish(false)
                        return@register
                    }
                }
                val groupKey = "$key^${tran.productId}"
                // A group is made on first use of its key and kept until finishOrder finds nothing
                // left to promote.
                var group = groupedTrans.get(groupKey)
                if (group == null) {
                    group = TransGroup()
                    groupedTrans.put(groupKey, group)
                }
                // Only the first transaction of a uid^productId group is notified now. Later ones
                // are held in the group until finishOrder polls it.
                if (!group.offer(tran, result)) { // 不能通知
                    return@register
                }
            }
            // Recorded before notifying so that finishOrder can find the transaction by orderSn.
            pendingTrans.put(result.orderSn, tran)
            directNotify(tran, result)
        }
        val storage = manager.storage
        manager.executor.execute {
            // Storage is read on the executor; its only output is the post to verId that the
            // handler above answers.
            if (tran.isPending) {
                val notifyRecord = storage.queryRow(
                    "select order_sn from notify_record where order_sn = ?",
                    result.orderSn
                )
                // A pending transaction that already has a notify_record row is finished and
                // reported, never re-notified.
                if (!notifyRecord.isNullOrEmpty()) {
                    tran.finish(false)
                    ErrorReporter.report(ErrorInfo("ChargeVerify_client_notified", "order=${result.orderSn}"))
                    // Null makes the handler return without notifying.
                    EventBus.post(verId, null)
                } else {
                    // For a pending transaction the empty string just means notify.
                    EventBus.post(verId, "")
                }
            } else {
                val verifyKey = StorageKeys.SignatureHelper.buildKey(key, tran.productId)
                val verifyData = Storage.getInstance()!!.getString(verifyKey)
                // A missing version posts "", which is below any non-empty version, so the check
                // passes.
                EventBus.post(verId, verifyData ?: "")
            }
        }
    }

    private fun directNotify(tran: PlatformTransaction, result: ChargeTransactionHandler.VerifyResult) {
        // A null ext becomes "" and a null sequence becomes 0.
        val data = Flow998_DataCharge(result.orderSn, result.ext ?: "", tran.productId,
                                            result.productType, result.autoConfirm, result.sequence ?: 0)
        LOG.log { "directNotify - $data" }
        // Ret 1 with the success message; if no charge callback is set, nothing is delivered.
        TaskExecutor.execute {
            SdkState.chargeCallback.value?.let { it(1, ErrorMapper.map(ResultCode.Success), data) }
        }
    }

    fun finishOrder(orderSn: String) {
        // Removing the entry means a repeated finishOrder for the same orderSn does not finish the
        // transaction twice.
        val tran = pendingTrans.remove(orderSn)
        if (tran != null) {
            // Only the notified transaction gets finish(true); held ones are finished with false
            // by pollBest.
            tran.finish(true)
            // Pending transactions were never grouped, so there is no group to advance.
            if (!tran.isPending) {
                val groupKey = "${tran.uid}^${tran.productId}"
                val group = groupedTrans.get(groupKey)
                val nextBest = group?.pollBest()
                // With no newer transaction left, the group is dropped, so the next dispatch for
                // this key starts a fresh head.
                if (nextBest == null) {
                    groupedTrans.remove(groupKey)
                } else {
                    TaskExecutor.execute {
                        // Goes through the version check again against the stored version; offer
                        // then accepts it because pollBest made it the head.
                        dispatchTran(nextBest.first, nextBest.second)
                    }
                }
            }
        }
        // Orders whose sn starts with "SP_" get no notify_record row and no modNotify request.
        if (!orderSn.startsWith("SP_")) {
            // Applies to every other order, even one not in pendingTrans.
            notifier.addNotifyRecord(orderSn)
        }
    }

    /**
     * head is the transaction being notified. waiting holds versions not newer than head and is
     * finished when head completes. pending holds newer versions, and best is the highest of them.
     * An empty version always replaces best.
     */
    class TransGroup {
        var head: PlatformTransaction? = null
        var best: Pair<PlatformTransaction, ChargeTransactionHandler.VerifyResult>? = null
        var waiting = mutableMapOf<String, PlatformTransaction>() // key is orderId
        var pending = mutableMapOf<String, PlatformTransaction>()
        fun offer(tran: PlatformTransaction, result: ChargeTransactionHandler.VerifyResult): Boolean {
            // The first transaction becomes head; offering the head again, as after pollBest, is
            // also accepted.
            if (this.head == null || this.head === tran) {
                this.head = tran
                return true
            }
            val newVer = tran.version
            val oldVer = this.head!!.version
            // E.g. head "5": new "3" or "5" goes to waiting; "7" or "" goes to pending, since an
            // empty version is never treated as older.
            if (newVer.isNotEmpty() && oldVer >= newVer) {
                waiting.put(tran.orderId, tran)
                return false
            } else {
                pending.put(tran.orderId, tran)
                if (best == null) {
                    best = Pair(tran, result)
                } else {
                    val bestVer = best!!.first.version
                    // E.g. best "6": new "7" or "" replaces it, new "5" does not.
                    if (newVer.isEmpty() || bestVer < newVer) {
                        best = Pair(tran, result)
                    }
                }
                return false
            }
        }

        /**
         * Finishes everything in waiting, promotes best to head, and turns the rest of the old
         * pending set into the new waiting set. best is cleared, so it is promoted only once.
         */
        fun pollBest(): Pair<PlatformTransaction, ChargeTransactionHandler.VerifyResult>? {
            for (e in waiting) {
                // Held versions not newer than the head are finished without a callback.
                e.value.finish(false)
            }
            best?.let {
                head = it.first
                best = null
                pending.remove(it.first.orderId)
                // E.g. pending {A:"6", B:"7"} with best B: head becomes B and A moves to waiting,
                // to be finished at the next poll.
                waiting = pending
                pending = mutableMapOf<String, PlatformTransaction>()
                return it
            }
            // Null tells finishOrder to drop the group.
            return null
        }
    }

    class NotifyRetrier(
        val workQueue: SerialQueue,
        val db: DatabaseManager
    ) {
        /**
         * The loop is built with a 10 s interval on the same queue, with retry as its callback.
         */
        private val retryLoop: RetryLoop = RetryLoop(10.0.toDuration(DurationUnit.SECONDS), workQueue, ::retry)

        fun stop() {
            retryLoop.getInterval()
        }

        fun addNotifyRecord(orderSn: String) {
            workQueue.execute {
                // "insert or ignore" keeps a row already set to status 1 from being reset to 0.
                db.execSql("insert or ignore into notify_record(order_sn, status) values(?, 0)", orderSn)
                // Sent as a first attempt, so its last response starts the loop instead of
                // resuming it.
                postNotify(listOf(orderSn), false)
            }
        }

        fun retry(): RetryCycleState {
            // A failed query delays the loop, no unsent rows stop it, and SUSPEND holds it until
            // postNotify's last response.
            val orderSns = db.queryList("select order_sn from notify_record where status = 0") ?: return RetryCycleState.DELAY
            if (orderSns.isEmpty()) {
                return RetryCycleState.STOP
            } else {
                // Rows without an order_sn are skipped.
                val validSns = orderSns.mapNotNull { it["order_sn"]?.toString() }
                LOG.log { "retry,orderSns=${validSns.size}" }
                return if (validSns.isEmpty()) {
                    RetryCycleState.STOP
                } else {
                    postNotify(validSns, true)
                    RetryCycleState.SUSPEND
                }
            }
        }

        private fun postNotify(orders: List<String>, reqRetry: Boolean) {
            // Counts responses down across all orders; e.g. with 3 orders the third response to
            // arrive, whichever it is, drives the loop.
            val countDown = atomic(orders.size)
            val loop = retryLoop
            orders.forEach { orderSn ->
                val req = HttpRequest("POST", SdkState.buildOrderUrl(orderSn, "/sdk/api/modNotify"))
                ApiRequests.sendRequest(
                    req,
                    mapOf("order_sn" to orderSn),
                    4,
                ) { err, _, reqParams ->
                    val finish = countDown.decrementAndGet() == 0 // 只有最后一个需要更新时间戳
                    if (err == null) {
                        // Only a success marks the row 1; a failed one stays 0 for the next retry
                        // pass.
                        db.execSql("replace into notify_record(order_sn, status) values(?, 1)", reqParams["order_sn"])
                    }
                    if (finish) {
                        if (reqRetry) {
                            // A retry pass resumes its suspended loop with the same interval.
                            loop.resume(loop.getInterval())
                        } else {
                            // A first attempt starts the loop, so rows still at 0 get resent
                            // later.
                            loop.start(loop.getInterval())
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val LOG = Logger(ChargeFinishHandler::class)
    }
}
