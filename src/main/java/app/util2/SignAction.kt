/*
 * Drives the signing flow for a board file and prepares signature elements for saving. doSign
 * opens the signing screen at once unless the signee's actor is a group; in that case it first
 * assigns the current user as signer, and launchSignWithCheck may add that user to the board
 * before startSignActivity navigates. Each failing server step shows a yes/no dialog whose
 * positive button repeats that step. The other public helpers stand apart from this flow:
 * filterSignElements selects elements, getElementSvgText clears text inside a parsed SVG tag, and
 * processTextElements writes element tags back through SignatureInteractorImpl.
 */
package app.util2

import org.parceler.Parcels
import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import com.belrazo.binder.ui.pageview.PageViewFragment
import app.interactor.BinderController
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.SignatureInteractorImpl
import app.model2.Binder2
import app.model2.Board
import app.model2.BinderPage
import app.model2.BoardUser
import app.model2.PageDdr
import app.model2.PageElement
import app.model2.SignatureElement
import app.model2.Submission
import com.am.svg.SVGTextareaElement
import com.am.svg.SvgImageElement
import com.belrazo.binder.ui.pageview.sign.MXSignActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.util.Log
import ddr.DdrUtil
import e2.h_2
import java.util.stream.Collectors

internal object SignAction {
    @JvmStatic
    fun doSign(
        binder: Board,
        file: Binder2,
        mFeedSequence: Long,
        activity: Activity,
        finishSelf: Boolean
    ) {
        // A missing signee, an actor that is not a BoardUser, or a BoardUser that is not a group
        // all skip signer assignment.
        val signee = file.signee
        val actor = signee?.actor
        if (signee == null || actor !is BoardUser || !actor.isGroupType) {
            startSignActivity(binder, file, mFeedSequence, activity, finishSelf)
            return
        }
        // The current organization user's id is sent together with the actor's group id, and the
        // same id is later looked up among the board's users.
        val userId = MyProfileInteractorImpl.getInstance().organization.userId
        SignatureInteractorImpl().setSigner2(
            file.binderId,
            file.id,
            signee,
            "",
            userId,
            actor.groupId,
            "",
            true,
            object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) {
                    launchSignWithCheck(binder, file, mFeedSequence, activity, finishSelf, userId)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e("doSignAction", "errorCode=$errorCode, message=$message")
                    // The dialog is cancelable only for error code 3000; its yes listener restarts
                    // doSign from the top, including a new setSigner2 call, and can repeat for as
                    // long as the user keeps choosing yes.
                    val cancelable = errorCode == 3000
                    AndroidUtils.showYesNoDialog(
                        activity,
                        cancelable,
                        DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                            doSign(
                                binder,
                                file,
                                mFeedSequence,
                                activity,
                                finishSelf
                            )
                        },
                        null
                    )
                }
            }
        )
    }

    /**
     * Keeps the elements that are read-only or already hold a valid signature; for example,
     * [read-only, valid, neither] gives the first two. An empty input returns null rather than an
     * empty list, so callers must handle null.
     */
    @JvmStatic
    fun filterSignElements(signee: Submission): MutableList<SignatureElement>? {
        val elements = signee.elements
        return if (elements.isNotEmpty()) {
            // Both branches apply the same test: streams are used only from API 24, and the loop's
            // continue is the negation of the stream filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                elements.stream()
                    .filter { element: SignatureElement -> element.isReadonly || element.isSignatureValid }
                    .collect(Collectors.toList())
            } else {
                val copyOfSignElements: MutableList<SignatureElement> = ArrayList()
                for (element in elements) {
                    if (!element.isReadonly && !element.isSignatureValid) {
                        continue
                    }
                    copyOfSignElements.add(element)
                }
                copyOfSignElements
            }
        } else {
            null
        }
    }

    private fun startSignActivity(
        binder: Board,
        file: Binder2,
        mFeedSequence: Long,
        activity: Activity,
        finishSelf: Boolean
    ) {
        // The board and file are copied into view objects and wrapped with Parceler so they can
        // travel in the Bundle; the key strings below are what the receiving screen has to look
        // up.
        val binderVO = BinderObjectVO()
        binderVO.copyFrom(binder)
        val fileVO = BinderFileVO()
        fileVO.copyFrom(file)

        val bd = Bundle()
        bd.putParcelable("BinderObjectVO", Parcels.wrap(binderVO))
        bd.putParcelable("BinderFileVO", Parcels.wrap(fileVO))
        bd.putBoolean("key_anonymous_sign", binder.isAnonymousBoard)
        bd.putLong("file_page_feed_sequence", mFeedSequence)

        FragmentNavigator.navigateTo(
            activity,
            MXSignActivity::class.java,
            PageViewFragment::class.java.name, bd
        )

        // Finishing comes after navigateTo, so the sign screen is launched while this activity is
        // still running.
        if (finishSelf) {
            activity.finish()
        }
    }

    /**
     * True when signerId is among the pageIds of the ddrs of a page built from the element's
     * current signature page; false when that page has no ddrs.
     */
    private fun hasSignerId(signerId: String?, element: SignatureElement): Boolean {
        // The page is a new BinderPage whose only input is the binderId set from the element's
        // current signature page, so its ddrs come entirely from what BinderPage's getter returns
        // for that.
        val page = BinderPage()
        page.binderId = element.elementCurrentSignaturePage
        val ddrs = page.ddrs
        if (ddrs != null) {
            val pageIds = ddrs.map { obj: PageDdr -> obj.pageId }
            return pageIds.contains(signerId)
        }

        return false
    }

    private fun launchSignWithCheck(
        binder: Board,
        file: Binder2,
        mFeedSequence: Long,
        activity: Activity,
        finishSelf: Boolean,
        userId: String
    ) {
        // Only a board user flagged isFromTeam is added to the members first; an unknown userId or
        // any other user goes straight to the signing screen.
        val boardUser = binder.findBoardUser(userId)
        if (boardUser != null && boardUser.isFromTeam) {
            val userIds: MutableList<String?> = ArrayList()
            userIds.add(userId)
            // A fresh controller updates just this one user, with all three boolean options set to
            // true; SignCallback continues the flow when the server replies.
            BinderController(binder).updateMembers(
                userIds,
                true,
                true,
                true,
                SignCallback(binder, file, mFeedSequence, activity, finishSelf, userId)
            )
        } else {
            startSignActivity(binder, file, mFeedSequence, activity, finishSelf)
        }
    }

    /**
     * Holds every argument of launchSignWithCheck so that both outcomes can continue the flow, and
     * keeps the activity referenced until the reply arrives.
     */
    private class SignCallback(
        private val binder: Board,
        private val file: Binder2,
        private val mFeedSequence: Long,
        private val activity: Activity,
        private val finishSelf: Boolean,
        private val userId: String
    ) : ResultCallback<Void?> {
        override fun onSuccess(result: Void?) {
            startSignActivity(binder, file, mFeedSequence, activity, finishSelf)
        }

        override fun onError(errorCode: Int, message: String) {
            // Unlike the doSign dialog, yes here retries only the membership update and not the
            // signer assignment; again, only code 3000 makes the dialog cancelable.
            AndroidUtils.showYesNoDialog(
                activity,
                errorCode == 3000,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    launchSignWithCheck(
                        binder,
                        file,
                        mFeedSequence,
                        activity,
                        finishSelf,
                        userId
                    )
                },
                null
            )
        }
    }

    // Returns the element's svg tag with its text cleared; any parse failure yields the original tag.
    @JvmStatic
    fun getElementSvgText(element: SignatureElement): String {
        // Each handled type parses svgTag, casts its first child to the expected class, and
        // serializes it back with N0 after clearing. A wrong class, an empty child list or a parse
        // error all land in the catch.
        val elementType = element.svgTagType
        return when (elementType) {
            // Types 60, 70 and 120 differ only in which SvgImageElement accessor is taken before
            // o1 is called with an empty string.
            60 -> try {
                val meetFile = h_2.g(element.svgTag)
                val `object` = meetFile.b()[0]
                val imageElement = (`object` as SvgImageElement).x1()
                imageElement.o1("")
                imageElement.N0()
            } catch (e: Exception) {
                element.svgTag
            }

            70 -> try {
                val meetFile = h_2.g(element.svgTag)
                val `object` = meetFile.b()[0]
                val frameElement = (`object` as SvgImageElement).w1()
                frameElement.o1("")
                frameElement.N0()
            } catch (e: Exception) {
                element.svgTag
            }

            120 -> try {
                val meetFile = h_2.g(element.svgTag)
                val `object` = meetFile.b()[0]
                val pointElement = (`object` as SvgImageElement).y1()
                pointElement.o1("")
                pointElement.N0()
            } catch (e: Exception) {
                element.svgTag
            }

            90 -> try {
                val meetFile = h_2.g(element.svgTag)
                val `object` = meetFile.b()[0]
                val text = (`object` as SVGTextareaElement).U1()
                // For type 90 the text is cleared only when its id appears among the page's ddr
                // pageIds; otherwise the tag is re-serialized with its content kept.
                if (hasSignerId(text.id, element)) {
                    text.D1("")
                }
                text.N0()
            } catch (e: Exception) {
                element.svgTag
            }

            110 -> try {
                val meetFile = h_2.g(element.svgTag)
                val `object` = meetFile.b()[0]
                val textareaElement = (`object` as SVGTextareaElement).S1()
                // Type 110 is cleared unconditionally; any type not listed above returns the raw
                // svgTag.
                textareaElement.D1("")
                textareaElement.N0()
            } catch (e: Exception) {
                element.svgTag
            }

            else -> element.svgTag
        }
    }


    @JvmStatic
    fun processTextElements(elements: List<SignatureElement>) {
        val list: MutableList<PageElement> = ArrayList()
        val interactor = SignatureInteractorImpl()
        for (element in elements) {
            // Each element has one of three outcomes. A valid element that is not type 90 is saved
            // with its existing tag; a type 90 element, valid or not, is resolved and then saved;
            // an invalid element of any other type is skipped. For example, a valid type 90
            // element fails this test and is resolved.
            if (element.isSignatureValid && element.svgTagType != 90) {
                interactor.updateSignatureElement2(element, element.svgTag, true, null)
            } else { //need to resolve text
                if (element.svgTagType == 90) {
                    val e = PageElement()
                    e.pageId = element.elementCurrentSignaturePage
                    e.elementId = element.id
                    try {
                        val meetFile = h_2.g(element.svgTag)
                        val `object` = meetFile.b()[0]
                        val text = (`object` as SVGTextareaElement).U1()
                        // The text's id, the value from e1() and the element id go to DdrUtil, and
                        // its result is written into the text with D1 before re-serializing.
                        val resolve = DdrUtil.resolveContent(text.id, text.e1(), element.id)
                        text.D1(resolve)
                        e.svgTag = text.N0()
                    } catch (e2: Exception) {
                        e.svgTag = element.svgTag
                    }
                    e.type = element.svgTagType
                    list.add(e)
                    interactor.updateSignatureElement2(element, e.svgTag, true, null)
                }
            }
        }
    }
}
