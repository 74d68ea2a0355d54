/*
 * Starts app screens or outside apps from user actions and from links. Each small helper builds an
 * Intent with string extras for a detail or main screen and starts it. uri matches known web page
 * paths, dispatches to those same helpers and returns whether it handled the link, so callers can
 * fall back to the web. workView is the one helper that starts for a result, through a Fragment.
 */
package com.zentetor.share.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.zentetor.api.response.BoardKindResponse;
import com.zentetor.api.response.HomeBoardResponse;
import com.zentetor.api.response.UserDetailResponse;
import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.app.AppConstants;
import com.zentetor.common.FormatUtils;
import com.zentetor.share.activity.ApprovalDetailActivity;
import com.zentetor.share.activity.BoardDetailActivity;
import com.zentetor.share.activity.MailWriteActivity;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.activity.WorkPlanDetailActivity;
import com.zentetor.share.activity.WorkReportDetailActivity;
import com.zentetor.share.activity.WorkScheduleDetailActivity;
import com.zentetor.share.activity.WorkTaskDetailActivity;
import com.zentetor.share.fragment.MailWriteFragment;

import java.util.List;

public class LinkUtils {
    public static void web(Context context, String value) {
        // An empty or null value is ignored, so nothing starts for a blank field.
        if (!TextUtils.isEmpty(value)) {
            Uri uri = Uri.parse(value);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static void call(Context context, String value) {
        if (!TextUtils.isEmpty(value)) {
            // The value passes through FormatUtils.string2number, and the tel: Uri is built from
            // that result rather than from the raw text.
            Uri uri = Uri.parse(String.format("tel:%s", FormatUtils.string2number(value)));
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static void sms(Context context, String value) {
        if (!TextUtils.isEmpty(value)) {
            // Same shape as call, but with the smsto: scheme, so a messaging app opens addressed
            // to the number.
            Uri uri = Uri.parse(String.format("smsto:%s", FormatUtils.string2number(value)));
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static void mailWrite(Context context, UserDetailResponse user) {
        Intent intent = new Intent(context, MailWriteActivity.class);
        intent.putExtra("EXTRA_WRITE_MODE", MailWriteFragment.WriteMode.Write);
        // Opens in Write mode with the recipient filled in from the user's toAddress().
        intent.putExtra("EXTRA_MAIL_ADDRESS", user.toAddress());
        context.startActivity(intent);
    }

    public static void boardList(Context context, HomeBoardResponse data, boolean isNoti) {
        Intent intent = new Intent(context, MainActivity.class);
        // isNoti picks the News menu instead of Board, and MasterID picks which board's list
        // MainActivity shows.
        intent.putExtra("EXTRA_MENU_ID",
                isNoti ? AppConstants.MenuId.News : AppConstants.MenuId.Board);
        intent.putExtra("EXTRA_SUB_MENU_ID", data.MasterID);
        context.startActivity(intent);
    }

    public static void boardMain(Context context, HomeBoardResponse data, boolean isNoti) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("EXTRA_MENU_ID",
                isNoti ? AppConstants.MenuId.News : AppConstants.MenuId.Board);
        intent.putExtra("EXTRA_SUB_MENU_ID", data.MasterID);
        // Unlike boardList, this also passes the item id, which names one post within that board.
        intent.putExtra("EXTRA_ITEM_ID", data.BoardID);
        context.startActivity(intent);
    }

    public static void boardView(Context context, BoardKindResponse data, String boardId) {
        Intent intent = new Intent(context, BoardDetailActivity.class);
        // The whole BoardKindResponse goes in as an extra, so it must be storable in an Intent
        // (Serializable or Parcelable). Its type is also passed separately.
        intent.putExtra("EXTRA_BOARD_KIND", data);
        intent.putExtra("EXTRA_BOARD_TYPE", data.BoardType);
        intent.putExtra("EXTRA_BOARD_ID", boardId);
        context.startActivity(intent);
    }

    public static void boardView(Context context, HomeBoardResponse data) {
        // Turns a home-screen item into the BoardKindResponse the detail screen expects, using the
        // item's title as the board name.
        BoardKindResponse board = new BoardKindResponse();
        board.BoardType = data.BoardType;
        board.MasterID = data.MasterID;
        board.Name = data.BoardTitle;
        boardView(context, board, data.BoardID);
    }

    public static void boardView(Context context, String masterId, String boardId) {
        BoardKindResponse board = new BoardKindResponse();
        // Links carry only the ids, so the board type is fixed at "1" and the name is left empty.
        board.BoardType = "1";
        board.MasterID = masterId;
        board.Name = "";
        boardView(context, board, boardId);
    }

    public static void approval(Context context, String docId) {
        Intent intent = new Intent(context, ApprovalDetailActivity.class);
        intent.putExtra("EXTRA_APPROVAL_ID", docId);
        context.startActivity(intent);
    }

    public static void workScheduleList(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK discards the existing task and starts MainActivity as the root
        // of a new one. NEW_TASK also lets this run from a Context that is not an activity, such
        // as a link handler.
        int notificationFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.addFlags(notificationFlags);
        intent.putExtra("EXTRA_MENU_ID", AppConstants.MenuId.Work);
        context.startActivity(intent);
    }

    /**
     * Each of the four work view helpers passes the id and template under the same keys; only the
     * target activity differs.
     */
    public static void workScheduleView(Context context, String workId, String template) {
        Intent intent = new Intent(context, WorkScheduleDetailActivity.class);
        intent.putExtra("EXTRA_WORK_ID", workId);
        intent.putExtra("EXTRA_TEMPLATE", template);
        context.startActivity(intent);
    }

    public static void workTaskView(Context context, String workId, String template) {
        Intent intent = new Intent(context, WorkTaskDetailActivity.class);
        intent.putExtra("EXTRA_WORK_ID", workId);
        intent.putExtra("EXTRA_TEMPLATE", template);
        context.startActivity(intent);
    }
    public static void workReportView(Context context, String workId, String template) {
        Intent intent = new Intent(context, WorkReportDetailActivity.class);
        intent.putExtra("EXTRA_WORK_ID", workId);
        intent.putExtra("EXTRA_TEMPLATE", template);
        context.startActivity(intent);
    }

    public static void workPlanView(Context context, String workId, String template) {
        Intent intent = new Intent(context, WorkPlanDetailActivity.class);
        intent.putExtra("EXTRA_WORK_ID", workId);
        intent.putExtra("EXTRA_TEMPLATE", template);
        context.startActivity(intent);
    }

    /**
     * Chooses the detail activity from item.WorkType and starts it for a result, so the fragment's
     * onActivityResult receives requestCode when that screen closes. An unrecognised type starts
     * nothing.
     */
    public static void workView(Fragment fragment, WorkListItemResponse item, int requestCode) {
        Intent intent;
        if (TextUtils.equals(item.WorkType, WorkListItemResponse.TYPE_SCHEDULE)) {
            // 일정은 템플릿이 없으면 등록자 메일 주소를 대신 넘긴다
            String template = !TextUtils.isEmpty(item.Template) ? item.Template : item.RegEmailAddress;
            intent = new Intent(fragment.getContext(), WorkScheduleDetailActivity.class);
            intent.putExtra("EXTRA_WORK_ID", item.WorkID);
            intent.putExtra("EXTRA_TEMPLATE", template);
            // Only the schedule branch substitutes RegEmailAddress; the other branches pass
            // Template as it is, even when empty.
            fragment.startActivityForResult(intent, requestCode);
        } else if (TextUtils.equals(item.WorkType, WorkListItemResponse.TYPE_TASK)) {
            intent = new Intent(fragment.getContext(), WorkTaskDetailActivity.class);
            intent.putExtra("EXTRA_WORK_ID", item.WorkID);
            intent.putExtra("EXTRA_TEMPLATE", item.Template);
            fragment.startActivityForResult(intent, requestCode);
        } else if (TextUtils.equals(item.WorkType, WorkListItemResponse.TYPE_REPORT)) {
            intent = new Intent(fragment.getContext(), WorkReportDetailActivity.class);
            intent.putExtra("EXTRA_WORK_ID", item.WorkID);
            intent.putExtra("EXTRA_TEMPLATE", item.Template);
            fragment.startActivityForResult(intent, requestCode);
        } else if (TextUtils.equals(item.WorkType, WorkListItemResponse.TYPE_PLAN)) {
            intent = new Intent(fragment.getContext(), WorkPlanDetailActivity.class);
            intent.putExtra("EXTRA_WORK_ID", item.WorkID);
            intent.putExtra("EXTRA_TEMPLATE", item.Template);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    public static boolean url(Context context, String value) {
        // Parses the text and hands it to uri, returning its handled flag.
        Uri uri = Uri.parse(value);
        return uri(context, uri);
    }

    /**
     * Only the path segments and query are read. A link is handled when its path matches one of
     * three exact, case-sensitive shapes; for example, /Workflow/Page/Link.aspx?docId=7 opens
     * approval "7". Returning false leaves the link to the caller, and WorkBodyObject then opens
     * it in a browser.
     */
    public static boolean uri(Context context, Uri uri) {
        Log.i("hanmaru", "handleUri - " + uri);
        List<String> pathSegments = uri.getPathSegments();
        // The segment count must match exactly, so an extra trailing segment makes the path fall
        // through to false.
        if (pathSegments.size() == 3 &&
                TextUtils.equals(pathSegments.get(0), "Workflow") &&
                TextUtils.equals(pathSegments.get(1), "Page") &&
                TextUtils.equals(pathSegments.get(2), "Link.aspx")) {
            String docId = uri.getQueryParameter("docId");
            approval(context, docId);
            return true;
        } else if (pathSegments.size() == 4 &&
                TextUtils.equals(pathSegments.get(0), "Portal") &&
                TextUtils.equals(pathSegments.get(1), "Contents") &&
                TextUtils.equals(pathSegments.get(2), "Board") &&
                TextUtils.equals(pathSegments.get(3), "SuiteBoardView.aspx")) {
            // A missing parameter reaches boardView as null.
            String masterId = uri.getQueryParameter("MasterID");
            String boardId = uri.getQueryParameter("BoardID");
            boardView(context, masterId, boardId);
            return true;
        } else if (pathSegments.size() == 3 &&
                TextUtils.equals(pathSegments.get(0), "work") &&
                TextUtils.equals(pathSegments.get(1), "Framework") &&
                TextUtils.equals(pathSegments.get(2), "Main.aspx")) {
            // VT chooses the screen, and VP carries the work id and template.
            String vt = uri.getQueryParameter("VT");
            uri.getQueryParameter("VJ");
            String vp = uri.getQueryParameter("VP");
            String type = vt;
            String workId = null;
            String template = null;
            // VP는 "작업ID|템플릿" 형식
            String[] params = TextUtils.split(vp != null ? vp : "", "\\|");
            // "123|T1" gives workId "123" and template "T1". Parts after the second are ignored,
            // and absent parts (or an absent VP) stay null.
            if (params.length >= 1) workId = params[0];
            if (params.length >= 2) template = params[1];
            // VT "0" opens the work menu list, and "1" to "4" open the schedule, task, report and
            // plan detail screens in that order. An unknown or missing VT returns false even
            // though the path matched.
            if (TextUtils.equals(type, "0")) {
                workScheduleList(context);
                return true;
            } else if (TextUtils.equals(type, "1")) {
                workScheduleView(context, workId, template);
                return true;
            } else if (TextUtils.equals(type, "2")) {
                workTaskView(context, workId, template);
                return true;
            } else if (TextUtils.equals(type, "3")) {
                workReportView(context, workId, template);
                return true;
            } else if (TextUtils.equals(type, "4")) {
                workPlanView(context, workId, template);
                return true;
            } else if (TextUtils.equals(type, "5")) {

                return true;
            }
            return false;
        }
        return false;
    }
}
