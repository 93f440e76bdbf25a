/*
 * Holds the game's static play-guide text as one constant two-row string table, with no behaviour
 * beyond the data itself. Row 0 holds sixteen topic titles and row 1 holds sixteen guide bodies,
 * and a title and its body are paired only by sharing the same index. For example, DATA[0][15] is
 * the enhancement title and DATA[1][15] is the body that opens with the matching upper-case
 * heading. Each body is one string built by concatenation: an upper-case heading line, then bullet
 * lines that each start with "- ", separated by "\n" with no trailing newline. Both rows must keep
 * equal length and the same order, so a new topic must be appended to both rows at the same
 * position. Reordering or removing an entry in only one row would shift every later pairing and
 * show the wrong body under a title.
 */
package com.weltarex.model;

/** Dữ liệu hướng dẫn chơi tĩnh. */
public final class GuideData {
    /**
     * The private constructor is the only constructor, so no instance can be created from outside
     * the class. Together with the final class declaration, this leaves the static DATA field as
     * the only way to use the class, read as GuideData.DATA[row][index]. No instance state exists,
     * so nothing needs initialising before DATA is read. DATA is filled by its static initializer
     * when the class is first initialised.
     */
    private GuideData() {}

    /** DATA[0] là danh sách tiêu đề, DATA[1] là nội dung tương ứng theo cùng chỉ số. */
    public static final String[][] DATA = new String[][]{
        {
            "Ngọc khảm: ghép, khảm và tách",
            "Ghép, tách và dịch chuyển trang bị",
            "Chế tạo và nâng cấp sách",
            "Bí kíp: đổi, luyện và nâng cấp",
            "Trang bị và trạng thái Hiền Nhân",
            "Thử vận may",
            "Nhiệm vụ hằng ngày",
            "Phó bản và phần thưởng",
            "Vĩ thú: mở khóa và nâng cấp",
            "Skill đặc biệt cấp 60",
            "Huyết Kế Giới Hạn cấp 57",
            "Kỹ năng chiến đấu và sách 20-40",
            "Phân thân và Bù Nhìn Thế Thân",
            "Kỹ năng Gia Tộc",
            "Hiệu ứng kỹ năng trong chiến đấu",
            "Cường hóa trang bị +17 đến +20"
        },
        {
            // Ngọc khảm
            "NGỌC KHẢM\n"
            + "- Đến NPC Sarutobi Hiruzen, chọn Ghép đá để ghép ngọc cấp thấp thành ngọc cấp cao. Tỷ lệ hiển thị phải đạt tối thiểu 40% mới được ghép. Có thể chọn dùng bạc khóa hoặc bạc không khóa.\n"
            + "- Chọn Khảm ngọc, đặt trang bị có lỗ khảm và viên ngọc phù hợp rồi xác nhận. Luôn kiểm tra đúng món trước khi khảm.\n"
            + "- Chọn Tách ngọc khảm khi muốn lấy ngọc ra khỏi trang bị. Chuẩn bị ô trống trong hành trang trước khi thao tác.\n"
            + "- Công dụng chính: Hồng Ngọc tăng HP; Ngọc Bích tăng né tránh; Lam Ngọc giảm sát thương; Kim Cương tăng kháng; Hổ Phách tăng tấn công; Hải Lam tăng chính xác; Thạch Anh hỗ trợ hồi HP; Lục Bảo tăng chí mạng.\n"
            + "- Nguồn: Rương ngọc khảm, Túi ngọc, Cấm thuật, hoạt động, phúc lợi và chợ. Mẹo: ưu tiên HP/giảm sát thương khi train, tấn công/chí mạng/chính xác khi cần tăng sát thương.",
            // Ghép tách dịch chuyển
            "GHÉP, TÁCH VÀ DỊCH CHUYỂN TRANG BỊ\n"
            + "- NPC Sarutobi Hiruzen có các mục: Ghép cải trang, Tách cải trang, Tách cường hóa và Dịch chuyển trang bị.\n"
            + "- Ghép cải trang: chọn đúng các nguyên liệu giao diện yêu cầu; chừa ô trống để nhận thành phẩm.\n"
            + "- Tách cải trang: đọc kỹ phần xem trước vì vật phẩm đầu vào sẽ bị xử lý sau khi xác nhận.\n"
            + "- Tách cường hóa dùng để thu hồi phần cường hóa khỏi món không còn sử dụng.\n"
            + "- Dịch chuyển trang bị chuyển giá trị cường hóa từ món cũ sang món mới. Bùa dịch chuyển có ba cấp Sơ, Trung, Cao; dùng đúng cấp theo trang bị.\n"
            + "- Trước khi bấm xác nhận: kiểm tra món nguồn, món đích, trạng thái khóa, hệ trang bị và cấp yêu cầu. Không thao tác khi hành trang gần đầy.",
            // Chế tạo sách
            "CHẾ TẠO VÀ NÂNG CẤP SÁCH\n"
            + "- Sách kỹ năng gồm Sơ (cấp 10), Trung (cấp 30), Cao (cấp 50). Sách tiềm năng cũng có ba mốc tương ứng.\n"
            + "- Mảnh sách hoặc vật phẩm ghép phải đủ số lượng theo thông báo trong game; chừa ít nhất một ô trống để nhận sách.\n"
            + "- Sách kỹ năng chiến đấu được ghép từ 1000 Mảnh sách kỹ năng chiến đấu.\n"
            + "- Chuỗi nâng lần lượt: Sách kỹ năng chiến đấu -> Cao cấp -> Siêu cấp -> Thần Long -> Sách chiến đấu 20, 21, 22... đến 40.\n"
            + "- Server chỉ cho dùng sách kế tiếp khi cấp sách hiện tại đúng yêu cầu. Dùng sai thứ tự sẽ không nâng được.\n"
            + "- Mẹo: khóa/cất sách hiếm, không bán các sách cấp cao; kiểm tra cấp sách hiện tại trước khi mua nguyên liệu tiếp theo.",
            // Bí kíp
            "BÍ KÍP\n"
            + "- Mỗi class dùng bí kíp đúng vũ khí: ám khí, kiếm, gậy, đao hoặc dao. Các bậc cơ bản gồm Sơ, Trung và Cao.\n"
            + "- Đến NPC môn phái (Kakashi, Kurenai, Asuma, Gai hoặc Iruka), chọn Đổi bí kíp để đổi từ Mảnh bí kíp; chọn Nâng bí kíp để luyện cấp.\n"
            + "- Các nhánh cao gồm Bí kíp siêu cấp, Bí kíp cấm thuật, Bí kíp Hiền Nhân và nâng cấp Lục Đạo.\n"
            + "- Độ tu luyện bí kíp tăng trong quá trình chơi; một số hiệu ứng tăng kinh nghiệm từ lửa trại và độ tu luyện.\n"
            + "- Luôn dùng đúng bí kíp của class/vũ khí. Ưu tiên dòng tăng sát thương chính, HP hoặc kháng tùy bộ train và bộ PK. Không tiêu mảnh hiếm vào bí kíp sai hệ.",
            // Hiền Nhân
            "TRANG BỊ HIỀN NHÂN\n"
            + "- Nhánh Hiền Nhân gồm Áo Choàng Hiền Nhân, Bùa nổ Hiền Nhân, Bí kíp Hiền Nhân và trạng thái Hiền Nhân.\n"
            + "- NPC môn phái có mục đổi Bùa nổ Hiền Nhân và đổi Bí kíp Hiền Nhân. NPC Fukasaku phụ trách các nội dung Myoboku/Hiền Nhân liên quan.\n"
            + "- Hoàn thành điều kiện hiển thị, chuẩn bị đủ vật phẩm rồi mới chọn nâng Bùa Hiền Nhân hoặc Bí kíp Hiền Nhân.\n"
            + "- Trạng thái Hiền Nhân hỗ trợ bỏ qua kháng tính; nên kết hợp trang bị tấn công và chính xác để tận dụng sát thương.\n"
            + "- Lộ trình gợi ý: hoàn thiện trang bị cấp hiện tại -> ngọc khảm -> bí kíp -> bùa/áo choàng Hiền Nhân -> mắt Myoboku/Rinnegan. Không dồn nguyên liệu hiếm khi bộ trang bị nền chưa ổn định.",
            // Thử vận may
            "THỬ VẬN MAY\n"
            + "- Các hình thức hiện có: Vòng Xoay May Mắn, Vận May Vàng, Vận May VIP, Vé vận may, Vé vận may VIP, Vé đỏ và Túi may mắn.\n"
            + "- Vòng Xoay tại NPC Senju Tsunade; các menu vận may còn xuất hiện tại NPC sự kiện tương ứng.\n"
            + "- Vé thường nên dùng trước khi tiêu vàng. Vé VIP dành cho bàn thưởng riêng, không dùng nhầm ở vòng thường.\n"
            + "- Kiểm tra túi còn chỗ và xem danh sách quà trước khi quay. Vật phẩm nhận được có thể khóa.\n"
            + "- Đây là tính năng ngẫu nhiên, không bảo đảm nhận vật phẩm lớn. Người mới nên ưu tiên vàng cho hành trang, trang bị và nâng cấp chắc chắn trước; chỉ dùng phần tài nguyên còn dư.",
            // Nhiệm vụ hằng ngày
            "NHIỆM VỤ HẰNG NGÀY\n"
            + "- Nhiệm vụ tuần hoàn: gặp NPC Mei Terumi, chọn Nhận; làm đủ yêu cầu rồi quay lại Hoàn Thành. Có thể Hủy để nhận lại nhiệm vụ khác theo quy định.\n"
            + "- Nhiệm vụ thu phục mãnh thú: gặp NPC Rasa; đây là tuyến quan trọng để phát triển vĩ thú.\n"
            + "- Nhiệm vụ mỗi ngày nằm tại NPC Chiyo. Ngoài ra cần nhận phúc lợi và điểm chuyên cần mỗi ngày.\n"
            + "- Thẻ Skip nhiệm vụ và vật phẩm Bỏ Qua Nhiệm Vụ Nhẫn Giả giúp hoàn tất nhanh một số nhiệm vụ; nên giữ cho nhiệm vụ lâu hoặc khó.\n"
            + "- Thứ tự gợi ý: nhận toàn bộ nhiệm vụ -> ghép các mục tiêu cùng map -> bật auto đánh/nhặt -> hoàn thành cùng lượt -> nhận hoạt động và phúc lợi trước khi thoát.",
            // Phó bản
            "PHÓ BẢN VÀ PHẦN THƯỞNG\n"
            + "- Địa Cung tại NPC Raikage có các bậc Sơ, Trung, Cao và Thượng; chọn bậc phù hợp sức mạnh, ưu tiên đi tổ đội.\n"
            + "- Khu luyện tập hỗ trợ tổ đội 3 người hoặc 6 người với mức tăng hiển thị trong menu.\n"
            + "- Khu Rừng Chết chia theo mốc cấp 2x, 3x, 4x, 5x và 6x; nhân vật phải nằm đúng dải cấp.\n"
            + "- Ải gia tộc yêu cầu có gia tộc và mở cửa ải. Các hoạt động khác gồm Cấm thuật, Đại hội nhẫn giả và Làng Cổ (cần Vé Vào Map Làng Cổ).\n"
            + "- Quà có thể gồm EXP, bạc, đá/ngọc, mảnh bí kíp, nguyên liệu cường hóa và vật phẩm sự kiện tùy phó bản.\n"
            + "- Trước khi vào: sửa trang bị, mua HP/MP, dọn túi, lập tổ đội và bật nhặt đồ. Ưu tiên hoàn tất lượt giới hạn trong ngày.",
            // Vĩ thú
            "VĨ THÚ\n"
            + "- Gặp NPC Rasa để nhận Nhiệm vụ thu phục mãnh thú và dùng mục Đổi vĩ thú.\n"
            + "- Để mở khóa sức mạnh vĩ thú cần đủ 800 Lông Vĩ Thú trong hành trang.\n"
            + "- Muốn thêm đuôi phải đeo vĩ thú trước, sau đó chọn Thêm đuôi và đáp ứng nguyên liệu giao diện yêu cầu.\n"
            + "- Chakra Vĩ Thú dùng cho tiến trình sức mạnh; Kỹ Năng Vĩ Thú và Kỹ Năng Vĩ Thú Đặc Biệt mở khả năng chiến đấu tương ứng.\n"
            + "- Nguồn Lông Vĩ Thú: nhiệm vụ mãnh thú, hoạt động, phó bản, sự kiện, rương và giao dịch/chợ tùy thời điểm.\n"
            + "- Lộ trình: sở hữu vĩ thú -> gom 800 lông mở sức mạnh -> nâng Chakra -> thêm đuôi -> học kỹ năng thường -> kỹ năng đặc biệt. Luôn đeo đúng vĩ thú khi nâng.",
            // Skill đặc biệt 60
            "SKILL ĐẶC BIỆT CẤP 60\n"
            + "- Dùng Sách Nhẫn Thuật Đặc Biệt (ID 723) để học skill 6x theo class.\n"
            + "- Class 1: Thiên Chiếu. Class 2: Biệt Thiên Thần. Class 3: Thánh Sát Chakra. Class 4: Không Thời Gian Thuật. Class 5: Loa Toàn Liên Thủ Lí Kiếm.\n"
            + "- Nhân vật cần đúng class và nên đạt cấp yêu cầu trước khi dùng sách. Chừa chỗ trong danh sách kỹ năng và kiểm tra đã học hay chưa.\n"
            + "- Sau khi học, vào Kỹ năng để đặt chiêu vào ô đánh; theo dõi mana và thời gian hồi.\n"
            + "- Lưu ý: Auto PC hiện ưu tiên skill dưới cấp 60, vì vậy skill đặc biệt có thể cần đặt và sử dụng thủ công. Giữ sách nếu chưa chắc class nhân vật.",
            // Huyết Kế 57
            "HUYẾT KẾ GIỚI HẠN CẤP 57\n"
            + "- Nhân vật đạt cấp 57 dùng Sách Huyết Kế Giới Hạn (ID 600) để học kỹ năng đặc biệt theo class.\n"
            + "- Mảnh Huyết Kế là nguyên liệu quan trọng; có thể xuất hiện tại Sơn Cáp Myoboku và các nguồn hoạt động/sự kiện của máy chủ. Hãy giữ lại, không bán nhầm.\n"
            + "- Trước khi dùng sách: kiểm tra đúng nhân vật, đúng class, đã đạt cấp và chưa sở hữu kỹ năng. Sau khi học, mở bảng Chiêu thức để xem và gắn kỹ năng.\n"
            + "- Nâng kỹ năng theo đúng loại tiền/nguyên liệu giao diện yêu cầu; theo dõi MP và hồi chiêu trước khi dùng trong PK.\n"
            + "- Cảnh báo: khi đổi giới hoặc làm mới class, cần kiểm tra lại danh sách skill 57/60 ngay sau thao tác và báo quản trị nếu bị thiếu.",
            // Kỹ năng chiến đấu
            "KỸ NĂNG CHIẾN ĐẤU VÀ SÁCH 20-40\n"
            + "- Đây là nhánh kỹ năng nâng bằng sách, tách biệt với điểm chiêu thức môn phái.\n"
            + "- Chuỗi sách phải đi đúng thứ tự: Kỹ năng chiến đấu -> Cao cấp -> Siêu cấp -> Thần Long -> Sách chiến đấu 20 đến 40.\n"
            + "- Mỗi cấp sách chỉ dùng khi tiến trình hiện tại đáp ứng điều kiện. Không mua vượt cấp vì server sẽ không cho sử dụng.\n"
            + "- Mốc sách 20-30 và 31-40 có giá đổi khác nhau; xem đúng giá đang hiển thị tại NPC trước khi xác nhận.\n"
            + "- Ưu tiên nâng kỹ năng dùng thường xuyên. Giữ sách trong rương, chừa ô túi và kiểm tra trạng thái khóa trước khi đổi hoặc giao dịch.",
            // Phân thân
            "PHÂN THÂN VÀ BÙ NHÌN THẾ THÂN\n"
            + "- Phân thân/Bù Nhìn Thế Thân có tiến trình luyện tập riêng. Trước khi đưa vào Khu Luyện Tập phải mở giới hạn kỹ năng phân thân.\n"
            + "- Nếu chưa mở, server sẽ báo: Vui lòng mở giới hạn kỹ năng phân thân và không cộng tiến trình luyện tập.\n"
            + "- Mở giới hạn tiêu hao lượng vàng hiển thị trong hộp xác nhận. Chỉ xác nhận khi đã chọn đúng nhân vật và còn đủ vàng.\n"
            + "- Sau khi mở, vào Khu Luyện Tập để tăng sức mạnh; một số hiệu ứng hỗ trợ tăng đồng thời sức mạnh luyện tập của phân thân và vĩ thú.\n"
            + "- Lộ trình: sở hữu phân thân -> mở giới hạn -> đưa đi luyện tập -> nâng kỹ năng chủ lực -> kiểm tra chỉ số sau mỗi mốc. Không nhầm phân thân với kỹ năng Thế Thân Thuật của class."
            ,
            // Kỹ năng gia tộc
            "KỸ NĂNG GIA TỘC\n"
            + "- Chỉ thành viên đã vào gia tộc mới hưởng và sử dụng các chức năng kỹ năng gia tộc.\n"
            + "- Kỹ năng được khai mở bằng bạc ngân sách; cấp gia tộc phải đạt đúng yêu cầu của từng kỹ năng.\n"
            + "- Tộc trưởng hoặc người có quyền nên ưu tiên kỹ năng có lợi cho nhiều thành viên trước, tránh tiêu ngân sách vào nhánh ít sử dụng.\n"
            + "- Thành viên kiếm ngân sách/cống hiến qua hoạt động gia tộc, Ải gia tộc và các nội dung liên quan.\n"
            + "- Trước khi khai mở: xem cấp yêu cầu, chi phí và lợi ích; thống nhất với thành viên vì bạc ngân sách là tài nguyên chung, không phải bạc cá nhân.",
            // Hiệu ứng kỹ năng chiến đấu
            "HIỆU ỨNG KỸ NĂNG TRONG CHIẾN ĐẤU\n"
            + "- Bỏng làm mục tiêu nhận sát thương tăng; Độc gây mất HP theo thời gian; Choáng khiến mục tiêu bất động.\n"
            + "- Đóng băng/làm chậm hạn chế di chuyển; Suy yếu làm giảm khả năng tấn công và kháng; Khóa tay có thể ngăn sử dụng nhẫn thuật.\n"
            + "- Hút máu hoặc sát thương chuyển thành HP giúp hồi phục theo lượng sát thương; Phản đòn trả lại một phần sát thương cho người đánh.\n"
            + "- Chính xác dùng để đối phó né tránh; kháng hệ và giảm sát thương giúp sống lâu hơn; bỏ qua kháng hỗ trợ dồn sát thương.\n"
            + "- Train quái ưu tiên sát thương quái, hồi phục và đánh diện rộng. PK ưu tiên chính xác, khống chế, bỏ qua kháng và khả năng chống hiệu ứng. Luôn đọc mô tả skill ở cấp hiện tại.",
            // Cường hóa
            "CƯỜNG HÓA +17, +18, +19, +20\n"
            + "- Đến NPC Sarutobi Hiruzen, chọn Cường hóa. Đặt đúng trang bị và nguyên liệu theo giao diện; có thể dùng Cường hóa trang bị hoặc loại khóa.\n"
            + "- Từ +17 trở lên là mốc cao, chi phí và rủi ro lớn. Luôn đọc tỷ lệ thành công, lượng bạc và hậu quả thất bại đang hiển thị trước khi xác nhận.\n"
            + "- Dùng Bùa cường hóa/Bùa bảo hộ khi giao diện cho phép để giảm rủi ro; Sao cường hóa là vật phẩm dành cho nhánh tăng sao tương ứng.\n"
            + "- Ưu tiên vũ khí lên mốc cần thiết để tăng sát thương, sau đó nâng đồng đều các món nhằm kích mốc cường hóa toàn bộ. Không dùng món đang mặc làm nguyên liệu nguồn.\n"
            + "- Trước mỗi lần đập: dọn túi, chuẩn bị dư bạc và bùa, kiểm tra khóa, chụp lại chỉ số. Nếu tỷ lệ thấp, tích thêm nguyên liệu thay vì đập liên tục.\n"
            + "- Mốc +17 -> +18 -> +19 -> +20 phải làm tuần tự; không thể bỏ cấp. Tỷ lệ/chi phí có thể được máy chủ điều chỉnh nên số hiển thị trong cửa sổ cường hóa là số có hiệu lực."
        }
    };
}
