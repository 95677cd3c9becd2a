/*
 * Serializes profile changes to the platform so that at most one LoginController.updateDisplayName
 * call runs at a time. Requests arrive as DisplayNameUpdate events, either from a user's
 * UpdateUser call or from the storage sync. onDisplayNameUpdate starts a request or parks it in a
 * single queue slot. onDisplayNameFinish reports the result, then starts the queued request,
 * retries the failed one, or clears busy. Both handlers share the busy, pendingUpdate and
 * queuedUpdate fields, so a finish event may only follow a started update.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.Flow998_UpdateUserOptions
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.eventHookCanNotLogout
import com.ralnotra.sdk.business.leaderboard.LeaderboardManager
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.event.HookedEventHandler
import com.ralnotra.sdk.common.executor.TaskExecutor
import io.github.aakira.napier.Napier
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * ユーザ情報更新処理
 */
internal class UpdateManager {

	/**
	 * Carries one profile change, where onEvent holds a callback id registered on the caller's
	 * context, or null when nobody waits for the result.
	 */
	internal data class DisplayNameUpdateData(
		val platformUid: String,
		val displayName: UserProfile.DisplayName? = null,
		val photoUrl: String? = null,
		var onEvent: Int? = null
	) {
		/**
		 * Sends the result only once, because clearing onEvent makes a later call send nothing,
		 * for example after a delayed retry of the same data.
		 */
		fun fireOnEvent(isSuccess: Boolean) {
			onEvent?.let {
				EventBus.send(it, isSuccess)
				onEvent = null
			}
		}
	}

	/**
	 * Stays true from the start of a platform update until onDisplayNameFinish finds nothing left
	 * to run.
	 */
	private var busy = false
	private var pendingUpdate: DisplayNameUpdateData? = null
	/**
	 * Has only one slot, so a newer request that arrives while busy overwrites an older queued
	 * one.
	 */
	private var queuedUpdate: DisplayNameUpdateData? = null

	/**
	 * イベントハンドラ登録
	 */
	fun registerHandlers(handlers: MutableList<EventRegistration<*, *>>) {
		handlers += EventBinding(FlowEvent.DisplayNameUpdate.ordinal, ::onDisplayNameUpdate)
		handlers += EventBinding(FlowEvent.DisplayNameFinish.ordinal, ::onDisplayNameFinish)
		handlers += HookedEventHandler(FlowEvent.UpdateUser.ordinal, ::callUpdateUser, ::eventHookCanNotLogout)
			.dependsOn(FlowEvent.Login.ordinal)
		handlers += EventBinding(FlowEvent.UpdateUserStorage.ordinal, ::onUpdateUserStorage)
	}

	/**
	 * ログイン情報の保存を行う
	 */
	private fun onUpdateUserStorage(eventId: Int, uid: String, context: EventHandlerContext) {
		// Sends nothing when the uid no longer matches the logged-in user or the data is already
		// stored, and sets the flag before sending so a repeat event for the same uid does
		// nothing.
		retry({
			val loginSdk = SdkState.loginSdk
			// uidのデータが変わってないかを調べる
			if (uid != loginSdk.getUid()) {
				// 変わっていたので何もしない
				Napier.e(tag = "UpdateManager") { "onUpdateUserStorage user changed" }
				return@retry
			} else if (loginSdk.getHasData()) {
				// すでに保存済み
				Napier.d(tag = "UpdateManager") { "onUpdateUserStorage user storaged" }
				return@retry
			}

			// 保存フラグを変更
			loginSdk.setHasData(true)
			// データを取得
			val name = loginSdk.toDisplayName()

			// 保存処理に回す
			EventBus.send(FlowEvent.DisplayNameUpdate.ordinal, DisplayNameUpdateData(
				UserProfile.stripFriendPrefix(uid),
				name,
				null,
				null
			), autoInvoke = true)
		})
	}

	/**
	 * プロフィール更新(retry版)
	 */
	private fun callUpdateUser(eventId: Int, data: Flow998_UpdateUserOptions, context: EventHandlerContext) {
		// リトライを呼び出して登録する
		retry(
			{ updateUser(eventId, data, context) },
			{ EventBus.sendResult(eventId, 0, ResultCode.NotReady.ordinal) }
		)
	}

	/**
	 * プロフィール更新
	 */
	private fun updateUser(eventId: Int, data: Flow998_UpdateUserOptions, context: EventHandlerContext) {
		var name: UserProfile.DisplayName? = null
		var isUpdate = false

		// ユーザーデータ更新
		if (!data.name.isNullOrEmpty()) {
			// Writes a non-empty name into loginSdk first and rebuilds name from it.
			SdkState.loginSdk.also {
				it.displayName.value = data.name
				name = it.toDisplayName()
			}
			isUpdate = true
		}

		if (!data.photo.isNullOrEmpty()) {
			SdkState.loginSdk.also {
				it.setPhotoUrl(data.photo)
			}
			isUpdate = true
		}

		// 名前などの更新があるか調べる
		if (!isUpdate) {
			// With neither name nor photo, reports success with value 1 and sends no platform
			// update.
			Napier.w(tag = "UpdateManager") { "callUpdate nothing to update" }
			EventBus.sendResult(eventId, 1, ResultCode.Success.ordinal)
			return
		}

		// 完了時のイベント設定
		val onEvent = context.callbacks.register { _: Int, isSuccess: Boolean, _: EventHandlerContext ->
			// 更新結果を伝える
			if (!isSuccess) {
				// On failure the leaderboard is left untouched and the caller gets Fail with value
				// 0.
				Napier.e(tag = "UpdateManager") { "callUpdate update platform fail" }
				EventBus.sendResult(eventId, 0, ResultCode.Fail.ordinal)
			} else {
				// On success the leaderboard is updated too, and its ok value, where 1 means
				// success, decides the final result.
				EventBus.post(FlowEvent.LeaderboardUserInfo.ordinal, LeaderboardManager.UserInfoData(
					data.name,
					data.photo,
					null
				)) { ok: Int, _: String, _: Any? ->
					Napier.d(tag = "UpdateManager") { "callUpdate update lb - $ok" }
					EventBus.sendResult(eventId, ok, (if (ok == 1) ResultCode.Success else ResultCode.Fail).ordinal)
				}
			}
		}

		// 更新処理
		EventBus.send(FlowEvent.DisplayNameUpdate.ordinal, DisplayNameUpdateData(
			UserProfile.stripFriendPrefix(SdkState.loginSdk.getUid()!!),
			name,
			data.photo,
			onEvent
		), autoInvoke = true)
	}

	/**
	 * プロフィール変更
	 */
	private fun onDisplayNameUpdate(eventId: Int, data: DisplayNameUpdateData, context: EventHandlerContext) {
		// 更新中か調べる
		if (!busy) {
			// 更新状態を開始に変更
			busy = true
			// 実行中の処理を登録
			pendingUpdate = data
			// The next step is driven by the DisplayNameFinish event that this call is expected to
			// produce.
			LoginController.updateDisplayName(
				data.platformUid,
				data.displayName,
				data.photoUrl
			)
		} else {
			// キューに登録
			queuedUpdate = data
		}
	}

	/**
	 * プロフィール変更の完了を受け取る
	 */
	private fun onDisplayNameFinish(eventId: Int, isSuccess: Boolean, context: EventHandlerContext) {
		// Throws if a finish event arrives with no started update.
		val current = pendingUpdate!!

		// 結果を発火
		current.fireOnEvent(isSuccess)

		val needDelay: Boolean
		val next = queuedUpdate

		// 次に実行する処理があるのか確認する
		if (next != null) {
			// キューの次の処理がある場合
			pendingUpdate = next
			queuedUpdate = null
			// For example, if A fails while B is queued, A's caller gets the failure, B runs at
			// once and A is not retried.
			needDelay = false
		} else if (!isSuccess) {
			// 失敗だったので遅延つきで再実行
			needDelay = true
		} else {
			// なんもない
			pendingUpdate = null
			needDelay = false
		}

		// Holds the queued item, the same failed item to retry, or null.
		val target = pendingUpdate

		if (target != null) {
			// 次に何かあるので更新開始
			val update = {
				LoginController.updateDisplayName(
					target.platformUid,
					target.displayName,
					target.photoUrl
				)
			}
			// Retries a failed update after one second, and keeps retrying until it succeeds or a
			// queued request takes its place.
			if (needDelay) {
				// 時間をあけて実行
				TaskExecutor.schedule(1.0.toDuration(DurationUnit.SECONDS), update)
			} else {
				// 変更があったので実行
				update()
			}
		} else {
			// 変更はなかったので終了
			busy = false
		}
	}
}
