/*
 * Verifies platform purchase transactions with the server, keeping at most one request in flight
 * per order. handleTransactions puts each transaction into a per-order TransactionQueue, and only
 * transactions accepted by an idle queue go to handleResponses. handleResponses sends one POST per
 * transaction and gathers the replies in an EventBus group. When the last reply arrives, the
 * combined outcome completes the caller's event, and the 30-second retry loop is started or
 * resumed. retry then re-sends the head of each idle queue until no queue yields a transaction,
 * and parsed results reach handleResult, which dispatches the transaction or finishes and reports
 * it.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.RetryCycleState
import com.ralnotra.sdk.common.executor.RetryLoop
import com.ralnotra.sdk.common.executor.TaskScheduler
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.http.RegionRedirect
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.util.ErrorMapper
import com.ralnotra.sdk.common.util.JsonUtil
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ChargeTransactionHandler(val manager: ChargeManager) {
    /**
     * The callback's return value drives the loop: STOP ends it, and SUSPEND pauses it until
     * handleResponses calls resume after the last reply of the group.
     */
    val retryLoop = RetryLoop(
        30.0.toDuration(DurationUnit.SECONDS),
        TaskScheduler.getDefault(),
        this::retry
    )

    /**
     * Keyed by orderId, so transactions for the same order share one queue; an entry is dropped
     * only when complete() leaves its queue empty.
     */
    val pendingQueues = mutableMapOf<String, TransactionQueue>()

    /**
     * Takes at most one transaction per queue, and only from queues that are not busy, so a retry
     * never overlaps a request still in flight for that order.
     */
    private fun retry(): RetryCycleState {
        val transactions = mutableListOf<PlatformTransaction>()
        pendingQueues.values.forEach { queue ->
            val tran = queue.poll()
            if (tran != null) {
                transactions.add(tran)
            }
        }
        if (transactions.isEmpty()) {
            // Ending the loop here means it runs again only when handleTransactions triggers
            // handleResponses, which calls start.
            return RetryCycleState.STOP
        }
        logger.debug { "retry,trans=${transactions.size}" }
        handleResponses(transactions, null, true)
        // SUSPEND rather than continue, because the loop must wait for the replies; the group's
        // final callback resumes it with the same interval.
        return RetryCycleState.SUSPEND
    }

    /**
     * callEvent is optional; when given, it is completed exactly once, either here or in the
     * group's final callback.
     */
    fun handleTransactions(trans: List<PlatformTransaction>, callEvent: Int?) {
        val transactions = mutableListOf<PlatformTransaction>()
        trans.forEach { tran ->
            val queue = pendingQueues.getOrPut(tran.orderId) {
                TransactionQueue()
            }
            // offer always stores the transaction, but returns true only if the queue was idle, so
            // a queued duplicate waits for the retry loop instead of being sent now.
            if (queue.offer(tran)) {
                transactions.add(tran)
            }
        }
        if (transactions.isEmpty()) {
            // Everything was queued behind busy requests, so the caller is told the notification
            // is delayed rather than failed.
            callEvent?.let {
                EventBus.completeEvent(it, 0, ResultCode.ChargeNotifyDelay.ordinal)
            }
            return
        }
        handleResponses(transactions, callEvent, false)
    }

    private fun handleResponses(transactions: List<PlatformTransaction>, callEvent: Int?, isRetry: Boolean) {
        logger.debug { "doHandle,response,trans=${transactions.size}" }
        // Bit flags: 0x1 request failed, 0x2 invalid transaction, 0x4 handled successfully
        var tranStatus = 0
        // The group expects one posted result per transaction; index is -1 for the final one, and
        // tranStatus accumulates flags across the group.
        val afterEvent = EventBus.get().register<Pair<PlatformTransaction, VerifyResult?>>(transactions.size) { index, data, _ ->
            val tran = data.first
            val result = data.second
            logger.debug { "doHandle,response,tran=${tran.orderId}" }
            val queue = pendingQueues[tran.orderId]
            if (result == null) {
                tranStatus = tranStatus or 0x1
                // On failure the transaction stays at the head of its queue; clearing busy lets
                // the next retry poll and send it again.
                queue?.setBusy(false)
            } else {
                // complete removes the head entry and returns true only when nothing else is
                // waiting for this order.
                if (queue?.complete(tran) == true) {
                    pendingQueues.remove(tran.orderId)
                }
                tranStatus = if (handleResult(tran, result)) {
                    tranStatus or 0x4
                } else {
                    tranStatus or 0x2
                }
            }
            // -1 marks the last outstanding response of the group
            if (index == -1) {
                logger.debug { "doHandle,done,callEvent=$callEvent" }
                if (callEvent != null) {
                    // Priority is success, then request failure, then invalid: for example two
                    // transactions, one failed request (0x1) and one invalid (0x2), give 0x3 and
                    // complete with ChargeNotifyDelay.
                    if ((tranStatus and 0x4) > 0) {
                        EventBus.completeEvent(callEvent, 1, ResultCode.Success.ordinal)
                    } else if ((tranStatus and 0x1) > 0) {
                        EventBus.completeEvent(callEvent, 0, ResultCode.ChargeNotifyDelay.ordinal)
                    } else {
                        EventBus.completeEvent(callEvent, 0, ResultCode.ChargeTransactionInvalid.ordinal)
                    }
                }
                if (isRetry) {
                    retryLoop.resume(retryLoop.getInterval())
                } else {
                    retryLoop.start(retryLoop.getInterval())
                }
            }
        }
        val uid = SdkState.loginSdk.getUid()
        // Without a uid no result can be built, so every transaction is posted as a request
        // failure; each stays queued for retry and the group still completes.
        if (uid.isNullOrEmpty()) {
            ErrorReporter.report(ErrorInfo("ChargeVerify_empty_uid"))
            transactions.forEach { tran ->
                EventBus.postEvent(afterEvent, Pair(tran, null))
            }
            return
        }
        transactions.forEach { tran ->
            val path = "/sdk/api/response/${100}"
            val request = HttpRequest("POST", "")
            val redirect = RegionRedirect(SdkState.region, tran.regionCode)
            logger.debug { "doHandle,request,tran=${tran.orderId}" }
            // The response callback receives the request parameters that were sent, so the echoed
            // time can be compared with them.
            ApiRequests.sendRedirectRequest(path, redirect, request, tran.buildRequestParams(manager.productStore), 5) { error, response, reqParams ->
                if (error != null) {
                    EventBus.postEvent(afterEvent, Pair(tran, null))
                    return@sendRedirectRequest
                }
                try {
                    val buf = response!!.getJsonBody()!!
                    val content = JsonUtil.getObject(buf, "content") ?: throw Exception("content empty")
                    val data = JsonUtil.getString(content, "data") ?: throw Exception("content[data] empty")
                    val dataArray = ApiRequests.parseEncodedList(data)
                    // data must hold at least productType, status and the echoed time; positions 3
                    // to 5 are optional and default below.
                    if (dataArray.size < 3) {
                        throw Exception("content[data] invalid,$data")
                    }
                    val productType = dataArray[0].toIntOrNull() ?: throw Exception("content[data]productType invalid,$data")
                    val status = dataArray[1].toIntOrNull() ?: throw Exception("content[data]status invalid,$data")
                    // A reply whose time field differs from the time sent in this request is
                    // rejected like any parse error.
                    if (dataArray[2] != reqParams["time"]) {
                        throw Exception("content[data]time invalid,$data")
                    }
                    val orderSn = JsonUtil.getString(content, "order_sn").let {
                        // Falls back to an order number built from the local order id when the
                        // server sends none.
                        if (it.isNullOrEmpty()) "SP_${tran.orderId}" else it!!
                    }
                    val result = VerifyResult(
                        uid = uid,
                        hasNotifyUrl = JsonUtil.getBoolean(content, "has_notify_url") == true,
                        status = status,
                        ext = JsonUtil.getString(content, "ext"),
                        orderSn = orderSn,
                        productType = productType,
                        sequence = if (dataArray.size > 3) dataArray[3].toLongOrNull() else null,
                        autoConfirm = dataArray.size > 4 && dataArray[4] == "1",
                        version = dataArray.elementAtOrElse(5) { "" }
                    )
                    EventBus.postEvent(afterEvent, Pair(tran, result))
                } catch (t: Throwable) {
                    ErrorReporter.report(
                        ErrorMapper.map(t, "${path}_error")
                    )
                    EventBus.postEvent(afterEvent, Pair(tran, null))
                }
            }
        }
    }

    /**
     * Returns false only for a transaction judged invalid; a reply that is already notified still
     * counts as success.
     */
    private fun handleResult(tran: PlatformTransaction, result: VerifyResult): Boolean {
        logger.debug { "doHandleResult,tran=$tran,result=$result" }
        manager.productStore.putType(tran.productId, result.productType)
        tran.setUidAndVersion(result.uid, result.productType, result.autoConfirm, result.version)
        var success = true
        // With a notify URL, the transaction is finished here in every case, and only status 1 is
        // dispatched, with the extra true flag.
        if (result.hasNotifyUrl) {
            tran.finish(false)
            if (result.status == 1) {
                manager.finishHandler.dispatchTran(tran, result, true)
            } else {
                ErrorReporter.report(
                    ErrorInfo("ChargeVerify_invalid_tran", "tran=${tran.orderId},product=${tran.productId}")
                )
            }
            return result.status == 1
        }
        when (result.status) {
            // Status 2 is passed to the finish handler without finish(false) being called here.
            2 -> {
                manager.finishHandler.dispatchTran(tran, result)
            }

            1 -> {
                // Status 1 without a notify URL is treated as already handled: it is finished and
                // reported but still counts as success.
                tran.finish(false)
                ErrorReporter.report(
                    ErrorInfo("ChargeVerify_notified", "tran=${tran.orderId},product=${tran.productId},order=${result.orderSn}")
                )
            }

            else -> {
                tran.finish(false)
                ErrorReporter.report(
                    ErrorInfo("ChargeVerify_invalid_tran", "tran=${tran.orderId},product=${tran.productId}")
                )
                success = false
            }
        }
        return success
    }

    /**
     * Holds the transactions of one order; busy marks that a request for the head entry is in
     * flight, and the queue itself is not synchronized.
     */
    internal class TransactionQueue {
        private val tranList = mutableListOf<PlatformTransaction>()
        private var busy = false

        fun setBusy(value: Boolean) {
            busy = value
        }

        fun isBusy(): Boolean {
            return busy
        }

        fun offer(tran: PlatformTransaction): Boolean {
            // A pending transaction replaces the current head instead of queuing behind it; any
            // other transaction is appended.
            if (tran.isPending && tranList.isNotEmpty()) {
                tranList[0] = tran
            } else {
                tranList.add(tran)
            }
            if (busy) {
                return false
            }
            busy = true
            return true
        }

        /**
         * Assumes the reply belongs to the head entry; the tran argument is not compared with it.
         */
        fun complete(tran: PlatformTransaction): Boolean {
            tranList.removeFirst()
            busy = false
            return tranList.isEmpty()
        }

        /**
         * Returns the head without removing it, which happens only in complete; the queue is
         * marked busy even when it is empty.
         */
        fun poll(): PlatformTransaction? {
            if (busy) {
                return null
            }
            busy = true
            return tranList.getOrNull(0)
        }
    }

    internal class VerifyResult(
        val uid: String,
        val hasNotifyUrl: Boolean,
        val status: Int,
        val ext: String?,
        val orderSn: String,
        val productType: Int,
        val sequence: Long?,
        val autoConfirm: Boolean,
        val version: String
    ) {
        /**
         * Omits uid and ext from the debug text.
         */
        override fun toString() = "$status,$orderSn,$productType,$autoConfirm,$version"
    }

    companion object {
        val logger = Logger(ChargeTransactionHandler::class)
    }
}
