/*
 * The game's UI caption table: button labels, headers, notices and tab titles read by the panels.
 * loadVN fills every field with the Vietnamese texts; IsolatedGameBridge calls it at start-up.
 * Templates for Utils.replaceAll (joinConfirm, itemMergeRate, amountTemplate) carry one "#" for the
 * value. The short names (sT, sS, lY, ...) are the same texts as the long names of
 * PriviRio_ActivityScreen and are set to the same objects.
 */
package com.weltarex.model;

/**
 * A static table of UI texts with no instance state. Every field stays null until loadVN runs, so
 * panels must read it only afterwards. Where a long name and a short name share a declaration
 * line, loadVN gives both the same String or array object through one chained assignment. Changing
 * an array element through either name is therefore seen through the other, but reassigning just
 * one name later splits them. Texts that hold a "#" are templates, and the caller substitutes a
 * value for it.
 */
public class Caption {

    // Server list: a row whose TEXT, upper-cased, equals this is not shown.
    public static String hiddenServer;

    // Notice ticker: "prefix count name" messages of the same kind are merged.
    public static String receivePrefix;

    // Skill description popup.
    public static String previous;
    public static String next;

    // Activity schedule (PriviRio_ActivityScreen names, PriviRio_ScheduleScreen names).
    public static String[] scheduleTabs;
    public static String[] weekdayLabels;
    /**
     * One array under both names, with nine entries, one for each activity kind from 0 to 8.
     */
    public static String[] activityTitles, sT;
    /**
     * Five area names shared with sS; an index past 4 has no entry.
     */
    public static String[] destinationNames, sS;
    public static String joinConfirm, lY;
    public static String noClassNotice, lZ;
    public static String unavailableNotice, qc;
    public static String eventClosedNotice, ml;
    public static String alreadyThereNotice, mm;
    public static String sessionClosedNotice, mn;
    public static String alreadyInSessionMapNotice, mo;
    public static String rewardsLabel, mN;
    public static String joinLabel;
    /**
     * Has no long twin on its line; loadVN points it at the same object as noClassNotice and lZ.
     */
    public static String mb;

    // Ranking window.
    public static String[] rankingTabs;
    /**
     * Two entries, indexed by which week the ranking shows.
     */
    public static String[] rankingButton;
    public static String[] firstTabItems;
    public static String[] secondTabItems;
    public static String[] thirdTabItems;
    /**
     * Parallel to thirdTabItems: entry i is the score column header for tab item i, and both
     * arrays have four entries.
     */
    public static String[] thirdTabHeaders;
    public static String rankingClosed;
    public static String rankHeader;
    public static String nameHeader;
    public static String levelHeader;
    public static String classHeader;
    public static String clanHeader;
    public static String clanNameHeader;
    public static String memberHeader;
    public static String leaderHeader;
    public static String groupHeader;
    public static String pointHeader;
    /**
     * topHeader2 and topHeader3 are the column titles of further ranking lists; firstTabItems does
     * not index them.
     */
    public static String topHeader2;
    public static String topHeader3;
    public static String eventNotStarted;
    public static String eventRunning;
    public static String eventEnded;
    public static String menuChat;
    public static String menuAddFriend;
    public static String menuViewInfo;

    // Bag window; silverNames and goldNames are {unlocked, locked}.
    public static String bagTitle;
    public static String bagTabTitle;
    public static String bagSlotsLabel;
    public static String closeLabel;
    public static String openLabel;
    public static String currencyActionLabel;
    /**
     * Index 0 is the unlocked currency and index 1 the locked one, matching goldNames.
     */
    public static String[] silverNames;
    public static String[] goldNames;

    // Smith functions: tabTitles[0] stone merge, [7] costume merge, menuTitles[8] costume split.
    public static String[] tabTitles;
    /**
     * Aliased to tabTitles by loadVN, so a write to menuTitles[i] also changes tabTitles[i].
     */
    public static String[] menuTitles;
    public static String screenTitle;
    public static String combineLabel;
    public static String slotLabel;

    // Item merge tab.
    public static String itemMergeHint;
    /**
     * Template whose "#" becomes the rate; for example, 75 substituted gives "Tỷ lệ thành công:
     * 75%".
     */
    public static String itemMergeRate;
    public static String itemMergeGain;
    public static String itemMergeLimit;
    public static String itemMergeDone;
    public static String itemMergeConfirm;
    public static String selectPrimaryFirst;

    // Item split panel.
    public static String splitTitle;
    public static String splitButton;
    public static String splitInstruction;
    public static String splitResultLabel;
    public static String splitConfirm;
    public static String chooseResult;
    public static String noSplitItem;
    /**
     * Two labels: index 0 is the input slot and index 1 the result slot of the split panel.
     */
    public static String[] slotLabels;

    // Stone merge tab; stoneLevelOptions[i] accepts stones up to template id i.
    public static String[] stoneLevelOptions;
    public static String autoFillLabel;
    public static String unlockedStones;
    public static String lockedStones;
    public static String stoneMergeHint;
    public static String stoneResultLevel;
    public static String stoneSuccessRate;
    public static String stoneMaxLevel;
    /**
     * Fee captions paired with unlockedStones and lockedStones, one for each lock state of the
     * stones.
     */
    public static String costUnlocked;
    public static String costLocked;
    public static String selectItemFirst;
    public static String stoneNeedMore;
    public static String stoneLockConfirm;

    // Item exchange panel, hints by mode.
    public static String executeLabel;
    public static String[] optionLabel;
    /**
     * Hints keyed by the exchange panel's mode number in the field name; only modes 60–63, 68–71
     * and 78 have one.
     */
    public static String hintType60;
    public static String hintType61;
    public static String hintType62;
    public static String hintType63;
    public static String hintType68;
    public static String hintType69;
    public static String hintType70;
    public static String hintType71;
    public static String hintType78;
    /**
     * Template whose "#" is replaced by the fee amount before display.
     */
    public static String amountTemplate;
    public static String combineFooterHint;
    public static String receiveHeader;
    public static String rewardSuffix;

    /**
     * Builds new arrays on every call, so code that kept an array from an earlier call keeps the
     * old texts. The paired names are relinked within the same statements, so they stay shared.
     */
    public static void loadVN() {
        hiddenServer = "HIDDEN";
        receivePrefix = "Nhận được";
        previous = "Trước";
        next = "Sau";

        // Three tab titles of the schedule window, in display order.
        scheduleTabs = new String[]{"Lịch hoạt động", "Thông báo", "Hướng dẫn"};
        // Monday first, as ActivityContent.day() counts.
        weekdayLabels = new String[]{"T2", "T3", "T4", "T5", "T6", "T7", "CN"};
        // Indexed by activity kind 0..8.
        sT = activityTitles = new String[]{"Bảo vệ Làng Lá", "Săn Boss", "Đấu trường",
                "Gia tộc chiến", "Lôi đài", "Boss Vĩ Thú", "Đại chiến Ninja", "Phó bản",
                "Truy tìm kho báu"};
        sS = destinationNames = new String[]{"Khu vực 1", "Khu vực 2", "Khu vực 3",
                "Khu vực 4", "Khu vực 5"};
        // Template: "#" is filled with the activity's name before the confirmation is shown.
        lY = joinConfirm = "Bạn có muốn tham gia # không?";
        lZ = noClassNotice = "Bạn cần gia nhập môn phái trước.";
        // Has to come after the line above so that mb takes the text just assigned. Placed
        // earlier, it would keep the previous call's value, which is null on the first call.
        mb = noClassNotice;
        // Each pair on these lines shares one String object, as with lY and joinConfirm.
        qc = unavailableNotice = "Không thể dịch chuyển đến hoạt động này.";
        ml = eventClosedNotice = "Hoạt động chưa mở, hãy quay lại sau.";
        mm = alreadyThereNotice = "Bạn đang ở đây rồi.";
        mn = sessionClosedNotice = "Chưa đến giờ hoạt động.";
        mo = alreadyInSessionMapNotice = "Bạn đã ở khu vực này rồi.";
        mN = rewardsLabel = "Phần thưởng:";
        joinLabel = "Tham gia";

        rankingTabs = new String[]{"Cá nhân", "Sự kiện", "Thi đấu", "Phần thưởng"};
        rankingButton = new String[]{"Tuần này", "Tuần trước"};
        firstTabItems = new String[]{"Cấp độ", "Lực chiến", "Đại gia", "Cao thủ", "Gia tộc"};
        secondTabItems = new String[]{"Đua cấp", "Tích điểm", "Diệt boss", "Tiêu vàng"};
        thirdTabItems = new String[]{"Lôi đài", "Đấu trường", "Chiến trường", "Gia tộc chiến"};
        thirdTabHeaders = new String[]{"Thắng", "Điểm", "Hạ gục", "Điểm"};
        rankingClosed = "Bảng xếp hạng đang tạm đóng";
        rankHeader = "Hạng";
        nameHeader = "Tên";
        levelHeader = "Cấp";
        classHeader = "Môn phái";
        clanHeader = "Gia tộc";
        clanNameHeader = "Tên gia tộc";
        memberHeader = "Thành viên";
        leaderHeader = "Tộc trưởng";
        groupHeader = "Gia tộc";
        pointHeader = "Điểm";
        topHeader2 = "Tài sản";
        topHeader3 = "Danh vọng";
        eventNotStarted = "Chưa bắt đầu";
        eventRunning = "Đang diễn ra";
        eventEnded = "Đã kết thúc";
        menuChat = "Nhắn tin";
        menuAddFriend = "Kết bạn";
        menuViewInfo = "Xem thông tin";

        bagTitle = "Hành trang";
        // bagTitle and bagTabTitle currently hold equal text but are separate fields, so each can
        // change without the other.
        bagTabTitle = "Hành trang";
        bagSlotsLabel = "Số ô:";
        closeLabel = "Đóng";
        openLabel = "Mở rộng";
        currencyActionLabel = "Xem";
        silverNames = new String[]{"Bạc", "Bạc khóa"};
        goldNames = new String[]{"Vàng", "Vàng khóa"};

        // Both names get one nine-entry array, so the smith's tabs and menu always show the same
        // titles at the same index.
        menuTitles = tabTitles = new String[]{"Ghép đá", "Khảm ngọc", "Tách ngọc khảm",
                "Cường hóa", "Tách cường hóa", "Dịch chuyển trang bị", "Chế tạo sách",
                "Ghép cải trang", "Tách cải trang"};
        // screenTitle and combineLabel hold the same text but are separate assignments, so
        // changing one leaves the other as it is.
        screenTitle = "Ghép";
        combineLabel = "Ghép";
        slotLabel = "Kết quả";

        itemMergeHint = "Chọn cải trang chính và nguyên liệu để ghép";
        itemMergeRate = "Tỷ lệ thành công: #%";
        itemMergeGain = "Cộng dồn chỉ số nguyên liệu";
        // The 24 is only part of the display text; nothing here enforces a limit.
        itemMergeLimit = "Tối đa 24 nguyên liệu";
        itemMergeDone = "Ghép thành công!";
        itemMergeConfirm = "Xác nhận ghép cải trang?";
        selectPrimaryFirst = "Hãy chọn cải trang chính trước.";

        splitTitle = "Tách cải trang";
        splitButton = "Tách";
        splitInstruction = "Đặt cải trang đã ghép vào ô để tách";
        splitResultLabel = "Vật phẩm nhận được";
        splitConfirm = "Xác nhận tách cải trang?";
        chooseResult = "Hãy chọn vật phẩm muốn nhận";
        noSplitItem = "Chưa có vật phẩm để tách.";
        slotLabels = new String[]{"Cải trang", "Kết quả"};

        // Twelve options, so option indices run from 0 to 11.
        stoneLevelOptions = new String[12];
        for (int i = 0; i < stoneLevelOptions.length; i++) {
            // The label shows i + 1: index 0 reads "Đến cấp 1" and index 11 reads "Đến cấp 12".
            stoneLevelOptions[i] = "Đến cấp " + (i + 1);
        }
        autoFillLabel = "Tự động";
        unlockedStones = "Đá không khóa";
        lockedStones = "Đá khóa";
        stoneMergeHint = "Đặt đá cần ghép vào ô bên dưới";
        stoneResultLevel = "Nhận đá cấp";
        stoneSuccessRate = "Tỷ lệ:";
        stoneMaxLevel = "Đá đã đạt cấp tối đa";
        costUnlocked = "Phí (bạc):";
        costLocked = "Phí (bạc khóa):";
        selectItemFirst = "Hãy chọn đá trước.";
        // The 2 is only in the text; loadVN does not check stone counts.
        stoneNeedMore = "Cần ít nhất 2 viên đá để ghép.";
        stoneLockConfirm = "Có đá khác trạng thái khóa đã chọn. Vẫn ghép?";

        executeLabel = "Thực hiện";
        // Six equipment kinds in display order; an option index selects a label here.
        optionLabel = new String[]{"Vũ khí", "Nón", "Áo", "Găng tay", "Quần", "Giày"};
        hintType60 = "Bỏ trang bị cần phân giải vào ô";
        hintType61 = "Bỏ vũ khí cần phân giải vào ô";
        hintType62 = "Bỏ trang sức cần phân giải vào ô";
        hintType63 = "Bỏ cải trang cần phân giải vào ô";
        hintType68 = "Bỏ trang bị cao cấp cần ghép vào ô";
        hintType69 = "Bỏ trang bị cần ghép vào ô";
        hintType70 = "Bỏ trang sức cần ghép vào ô";
        hintType71 = "Bỏ vũ khí cần ghép vào ô";
        hintType78 = "Bỏ vật phẩm cần đổi vào ô";
        // The fee goes where "#" stands; for example, 500 gives "Phí: 500 bạc".
        amountTemplate = "Phí: # bạc";
        combineFooterHint = "Chọn loại muốn nhận ở ô bên dưới";
        receiveHeader = "Sẽ nhận:";
        // The suffix is appended after a reward name to mark a locked reward.
        rewardSuffix = "(khóa)";
    }
}
