/*
 * Assigns signers to a signature file and renames it by chaining asynchronous interactor calls
 * through callbacks. startSigning routes each request. A new binder is created and loaded first,
 * and a local destination is synced and queried; both paths call startSigning again. Otherwise the
 * file is copied into the destination. continueSigning splits signees into ones to reassign and
 * ones to drop, and updateSignees sends that split. retitleFile and resolveUniqueName then set the
 * title before the view hears onSignersAssigned. The fields file and binderInteractor carry state
 * between steps, and onStart must run before startSigning because it creates mInteractorImpl.
 */
package app.attachment

import app.mvp.Presenter
import app.core.InteractorFactory
import app.event.ActionItem
import app.event.BusEvent
import app.interactor.AttachmentManagerImpl
import app.interactor.BinderController
import app.interactor.BinderRepository
import app.interactor.ResultCallback
import app.interactor.SignatureInteractorImpl
import app.model2.Binder2
import app.model2.BinderElement
import app.model2.Board
import app.model2.BoardUser
import app.model2.SigneeElements
import app.model2.Submission
import app.model2.UserBinder
import app.util2.FilePermissions
import app.util3.LocalBoardUtils
import attachment.SelectSignersView
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Callers attach a view, call onStart, and call onStop when done. The view may be null at any
 * point, so every view call uses a safe call. UI updates arriving after detachView are skipped
 * while the work itself carries on.
 */
class SelectSignersForContentPresenter : Presenter<SelectSignersView, Void> {

    /**
     * Created anew by each onStart. Because it is lateinit, a startSigning that reaches a copy,
     * update or rename step before onStart throws UninitializedPropertyAccessException.
     */
    lateinit var mInteractorImpl: SignatureInteractorImpl
    /**
     * Controller for the destination binder, set by createBinderAndSign or by the first
     * loadBinder. Once it is set, loadBinder reuses it, and onStop cleans it up.
     */
    private var binderInteractor: BinderController? = null

    var view: SelectSignersView? = null
        private set
    /**
     * Copy of the signature file that the last copy step made in the destination binder. While it
     * is non-null, the next startSigning on an existing binder refreshes it, clears it and starts
     * over instead of copying right away.
     */
    private var file: Binder2? = null

    /**
     * Registering here pairs with unregistering in onStop. Greenrobot EventBus throws if the same
     * subscriber registers twice, so onStart must not run twice without an onStop between.
     */
    fun onStart(data: Void?) {
        mInteractorImpl = SignatureInteractorImpl()
        EventBus.getDefault().register(this)
    }

    fun onStop() {
        EventBus.getDefault().unregister(this)
        binderInteractor?.cleanup()
    }

    override fun detachView() {
        view = null
    }

    /**
     * Bus events of every type arrive here. Only type 213 is acted on, telling the view the
     * signature file changed; the rest are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.type) {
            213 -> view?.onSignatureFileChanged()
        }
    }

    override fun attachView(view: SelectSignersView?) {
        this.view = view
    }

    /**
     * Entry and re-entry point of the signing chain. Example: with createNewBinder true, nothing
     * else runs here. Once the new binder is up to date, the call comes back with its id as
     * dstBinderId and createNewBinder false. It then copies the file, unless the destination is
     * local or file is already set.
     */
    fun startSigning(
        originalBinderId: String,
        dstBinderId: String,
        signatureFileId: String,
        signers: List<Submission>,
        title: String,
        createNewBinder: Boolean
    ) {
        if (createNewBinder) {
            createBinderAndSign(originalBinderId, signatureFileId, signers, title)
        } else {
            // Progress is shown on every pass through an existing binder, including each re-entry.
            // It is hidden only by failure callbacks or when the rename finishes.
            view?.showProgress()
            // Both outcomes of the refresh clear file and run startSigning again, so a failed
            // refresh does not stop signing. The re-entry then goes on to the local-board check
            // and the copy step.
            if (file != null) {
                loadBinder(dstBinderId, object : ResultCallback<Void> {
                    override fun onCompleted(r: Void?) {
                        file = null
                        startSigning(
                            originalBinderId,
                            dstBinderId,
                            signatureFileId,
                            signers,
                            title,
                            createNewBinder
                        )
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        file = null
                        startSigning(
                            originalBinderId,
                            dstBinderId,
                            signatureFileId,
                            signers,
                            title,
                            createNewBinder
                        )
                    }
                })
            } else {
                // A local destination must be synced first. The synced id replaces dstBinderId on
                // re-entry, where the isLocal check runs again on it.
                val dstBoard = Board(dstBinderId)
                if (dstBoard.isLocal) {
                    // Re-entry uses the synced id as the destination; the !! throws if the sync
                    // completes with null.
                    LocalBoardUtils.syncLocalBoard(
                        dstBinderId,
                        object : ResultCallback<String> {
                            override fun onCompleted(syncedBinderId: String?) {
                                InteractorFactory.getInstance().createTeamInteractor()
                                    .queryBinder(syncedBinderId!!, object : ResultCallback<UserBinder> {
                                        override fun onCompleted(userBinder: UserBinder) {
                                            Log.i("c", "queryBinder: success==$userBinder")
                                            // The ActionItem carries the pre-sync id together with
                                            // the queried binder, and it is posted before signing
                                            // continues with the synced id.
                                            EventBus.getDefault()
                                                .post(ActionItem(null, dstBinderId, userBinder))
                                            startSigning(
                                                originalBinderId,
                                                syncedBinderId,
                                                signatureFileId,
                                                signers,
                                                title,
                                                createNewBinder
                                            )
                                        }

                                        override fun onError(errorCode: Int, message: String) {
                                            Log.e(
                                                "SelectSignersForContentPresent",
                                                "queryBinder: errorCode={}, message={}",
                                                errorCode,
                                                message
                                            )
                                            view?.hideProgress()
                                            view?.onSigningFailed(errorCode == 3000)
                                        }

                                    })
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                view?.hideProgress()
                                view?.onSigningFailed(errorCode == 3000)
                            }

                        })
                } else {
                    // Copies the signature file from the original binder into the destination. The
                    // copy becomes file and is the object every later step edits.
                    mInteractorImpl.copySignatureFile(originalBinderId, dstBinderId, signatureFileId,
                        true,
                        object : ResultCallback<Binder2> {
                            override fun onCompleted(copied: Binder2?) {
                                // Stored before continuing so a later startSigning refreshes this
                                // copy first. A null result is stored too, and continueSigning is
                                // then not called.
                                file = copied
                                copied?.apply {
                                    continueSigning(dstBinderId, this, signers, title)
                                }
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                // An error here ends the run without a retry, as in the other
                                // failure callbacks of this chain. Progress is hidden and the view
                                // learns whether the code was 3000.
                                view?.hideProgress()
                                view?.onSigningFailed(errorCode == 3000)
                            }

                        })
                }
            }
        }
    }

    /**
     * Creates an empty user binder and loads it through a fresh BinderController. It waits for the
     * binder to report up to date before running startSigning with the new id; most listener
     * methods only log.
     */
    private fun createBinderAndSign(
        originalBinderId: String,
        signatureFileId: String,
        signers: List<Submission>,
        title: String
    ) {
        val teamInteractor = InteractorFactory.getInstance().createTeamInteractor()
        teamInteractor.createUserBinder(object : ResultCallback<UserBinder> {
            override fun onCompleted(created: UserBinder?) {
                // The new controller replaces the field, so onStop cleans up this one and a later
                // loadBinder refreshes through it.
                binderInteractor = BinderController()
                binderInteractor?.setListener(object :
                    BinderRepository.BinderEventListener {
                    override fun onMembersRemoved(members: List<BoardUser>?) {
                        Log.d("SelectSignersForContentPresent", "onBinderMembersDeleted")
                    }

                    override fun onCleared() {
                        Log.d("SelectSignersForContentPresent", "onBinderUpdated")
                    }

                    override fun onMembersUpdated(members: List<BoardUser>?) {
                        Log.d("SelectSignersForContentPresent", "onBinderMembersUpdated")
                    }

                    override fun onUpdateFailed(code: Int, message: String?) {
                        Log.d("SelectSignersForContentPresent", "onBinderUpToDateFailed")
                    }

                    override fun onErrorReceived(code: Int, message: String?) {
                        Log.d("SelectSignersForContentPresent", "onBinderLoadError")
                    }

                    override fun onUpToDateChanged(upToDate: Boolean) {
                        // Signing starts when the new binder is up to date; a change to not up
                        // to date starts nothing.
                        if (!upToDate) return
                        // Each change to up to date starts its own signing run on the new binder.
                        // createNewBinder is false so that no further binder is made.
                        startSigning(
                            originalBinderId,
                            created!!.id,
                            signatureFileId,
                            signers,
                            title,
                            false
                        )
                    }

                    override fun onDeleted() {
                        Log.d("SelectSignersForContentPresent", "onBinderDeleted")
                    }

                    override fun onMemberChanged(status: BinderRepository.BinderMember?) {
                        Log.d("SelectSignersForContentPresent", "onUserEnterBinder")
                    }

                    override fun onFailed(code: Int, message: String?) {
                        Log.d("SelectSignersForContentPresent", "onBinderLoadFailed")
                    }

                    override fun onRoutingUpdated() {
                        Log.d("SelectSignersForContentPresent", "onBinderRoutingStatusUpdated")
                    }

                    override fun onMembersAdded(members: List<BoardUser>?) {
                        Log.d("SelectSignersForContentPresent", "onBinderMembersCreated")
                    }

                    override fun onRsvpUpdated() {
                        Log.d("SelectSignersForContentPresent", "onBinderRSVPUpdated")
                    }

                    override fun onStatusChanged(type: Int) {
                        Log.d("SelectSignersForContentPresent", "onBaseObjectContentEdited")
                    }

                    override fun onSessionsUpdated() {
                        Log.d("SelectSignersForContentPresent", "onBinderSessionsUpdated")
                    }

                    override fun onTyping(member: BoardUser?, timestamp: Long) {
                        Log.d("SelectSignersForContentPresent", "onBinderMemberTyping")
                    }

                    override fun onUpToDate() {
                        Log.d("SelectSignersForContentPresent", "onBinderUpToDate")
                    }

                    override fun onThumbnailUpdated() {
                        Log.d("SelectSignersForContentPresent", "onBinderThumbnailUpdated")
                    }
                })
                // Loading the new binder is what later triggers onUpToDateChanged on the listener
                // above.
                binderInteractor?.load(created!!.id, null)
            }

            override fun onError(errorCode: Int, message: String) {
                view?.apply {
                    hideProgress()
                    onSigningFailed(errorCode == 3000)
                }
            }

        })
    }

    /**
     * With no controller yet, this loads binderId and refreshes file when the binder becomes up
     * to date. With an existing controller, it refreshes immediately and binderId is unused. If
     * file is null, callback is never called.
     */
    private fun loadBinder(binderId: String, callback: ResultCallback<Void>) {
        if (binderInteractor == null) {
            binderInteractor = BinderController().also {
                // Only onUpToDateChanged is overridden, so the listener's other methods rely on
                // the interface's own defaults.
                it.setListener(object :
                    BinderRepository.BinderEventListener {
                    override fun onUpToDateChanged(upToDate: Boolean) {
                        // The refresh runs on every change to up to date while file is non-null,
                        // and callback is reached through refreshFile.
                        if (upToDate) file?.also { f -> binderInteractor?.refreshFile(f, callback) }
                    }
                })
            }
            binderInteractor?.load(binderId, null)
        } else {
            file?.also { binderInteractor?.refreshFile(it, callback) }
        }
    }

    /**
     * Pairs each signer with the signee at the same position in file.orderedSignees. Example:
     * signers [A locked, B] over signees [s0, s1] puts s0 in the delete list with its elements
     * marked for removal. It puts s1 in the update list with B's user and team ids and s1's
     * element ids. orderedSignees needs at least as many entries as signers. Because indexOf
     * returns the first match, signers that compare equal share one signee.
     */
    private fun continueSigning(
        dstBinderId: String?,
        file: Binder2,
        signers: List<Submission>,
        title: String
    ) {
        val originalSignees = file.orderedSignees
        // 分离需要新增和删除的元素
        val updateElementIds = mutableListOf<SigneeElements>()
        val deleteElementIds = mutableListOf<SigneeElements>()
        val elementsShouldBeDeleted = mutableListOf<BinderElement>()

        signers.forEach { submission ->
            val signee = originalSignees[signers.indexOf(submission)]
            // 如果已经锁定，不能重新分配，否则重新分配签名位置
            if (submission.isLocked) {
                // A locked signer's signee is dropped, together with every element it owns.
                deleteElementIds.add(SigneeElements().apply {
                    signeeId = signee.id
                })
                elementsShouldBeDeleted.addAll(signee.elements)
            } else {
                updateElementIds.add(SigneeElements().apply {
                    signeeId = signee.id
                    // An unlocked signer takes over the signee: the originator's user and team ids
                    // are assigned and the signee's existing element ids are kept.
                    userId = submission.originator.userId
                    teamId = submission.originator.teamId
                    elements = signee.elements.map { it.id }
                })
            }
        }
        // With nothing to remove, the signee update runs at once.
        if (elementsShouldBeDeleted.isEmpty()) {
            updateSignees(file, updateElementIds, deleteElementIds, title)
        } else {
            // 删除已分配，但无需重分配的元素
            file.pages.forEach { page ->
                val elements =
                    elementsShouldBeDeleted.filter { it.elementCurrentSignaturePage == page.id }
                if (elements.isNotEmpty()) {
                    mInteractorImpl.deleteSignatureElements2(
                        file.objectId, page.id, elements,
                        object : ResultCallback<Void> {
                            override fun onCompleted(r: Void?) {

                            }

                            override fun onError(errorCode: Int, message: String?) {
                                view?.apply {
                                    hideProgress()
                                    onSigningFailed(errorCode == 3000)
                                }
                            }

                        }
                    )
                }
            }

            // updateSignees is called right after the delete requests are issued, without waiting
            // for their callbacks.
            updateSignees(file, updateElementIds, deleteElementIds, title)
        }
    }

    /**
     * Sends the reassignments and removals in one request; only its success moves on to renaming.
     */
    private fun updateSignees(
        file: Binder2,
        updateSigneeElements: MutableList<SigneeElements>,
        deleteSigneeElements: MutableList<SigneeElements>,
        title: String
    ) {
        mInteractorImpl.updateSigneeElements(file, null, updateSigneeElements, deleteSigneeElements,
            object : ResultCallback<Void> {
                override fun onCompleted(r: Void?) {
                    retitleFile(file, title)
                }

                override fun onError(errorCode: Int, message: String?) {
                    view?.apply {
                        hideProgress()
                        onSigningFailed(errorCode == 3000)
                    }
                }

            }
        )
    }

    /**
     * The file's objectId is used as the id of the board whose files are checked for name clashes.
     */
    private fun retitleFile(file: Binder2, title: String) {
        val teamId = file.objectId
        resolveUniqueName(teamId, title, object : ResultCallback<String> {
            override fun onCompleted(uniqueName: String?) {
                mInteractorImpl.updateSignatureFileTitle(
                    file, uniqueName, null, object : ResultCallback<Void> {
                        override fun onCompleted(r: Void?) {
                            view?.apply {
                                hideProgress()
                                // This is the only place the whole chain succeeds: progress is
                                // hidden and the view receives the edited file.
                                onSignersAssigned(file)
                            }
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            view?.apply {
                                hideProgress()
                                onSigningFailed(errorCode == 3000)
                            }
                        }

                    }
                )
            }

            override fun onError(errorCode: Int, message: String?) {
                view?.apply {
                    hideProgress()
                    onSigningFailed(errorCode == 3000)
                }
            }

        })
    }

    /**
     * Lists the files of the board for teamId and returns name unless that name appears more than
     * once among them. Example: existing names [Doc, Doc, Plan] with name Doc give a count of 2,
     * so FilePermissions.getUniqueName picks the result, while [Doc, Plan] keeps Doc. A listing
     * failure also yields name, so callback.onError is never called from here.
     */
    private fun resolveUniqueName(teamId: String, name: String, callback: ResultCallback<String>) {
        val board = Board(teamId)
        val interactor = AttachmentManagerImpl()
        interactor.init(board, null, null)
        interactor.retrieveFiles(object : ResultCallback<List<Binder2>> {

            override fun onCompleted(existingFiles: List<Binder2>) {
                var finalName = name
                // Names are compared with exact string equality, so a name differing only in case
                // counts as different.
                val nameList = existingFiles
                    .map { obj: Binder2 -> obj.name }
                // Only make the name unique when it is already taken more than once
                if (nameList.filter { n -> n == name }.count() > 1) {
                    nameList.toList().let { n ->
                        finalName = FilePermissions.getUniqueName(name, n)
                    }
                }
                callback.onCompleted(finalName)
                // The interactor is cleaned up after the callback has run, on both the success and
                // the failure path.
                interactor.cleanup()
            }

            override fun onError(errorCode: Int, message: String) {
                callback.onCompleted(name)
                interactor.cleanup()
            }

        })
    }


}
