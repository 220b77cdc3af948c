/*
 * Maps each relationship to its pair of Vietnamese pronouns: other names the other person, me
 * names myself, and address bundles both. Region, my gender and tone each affect only some cases,
 * and me may be null. matching runs the reverse way, from a detected pronoun back to a relation.
 */
package cn.zenbemex.yueliao.core

/**
 * 关系词典。
 *
 * 一个"关系"是一对有序称谓(对方 the other / 我 me)加上关系标签和分组。
 */
enum class Relation(
    val raw: String,
    /** 完整标签。 */
    val label: String,
    val group: RelationGroup,
    /** 紧凑标签；为 null 时回退到 [label]。 */
    private val shortText: String? = null,
) {
    /**
     * Only entries given a fourth argument get a distinct short label; the rest, such as FATHER,
     * show label in both places.
     */
    BOYFRIEND("boyfriend", "男朋友/老公", RelationGroup.COUPLE, "男朋友"),
    GIRLFRIEND("girlfriend", "女朋友/老婆", RelationGroup.COUPLE, "女朋友"),
    FATHER("father", "爸爸", RelationGroup.FAMILY),
    MOTHER("mother", "妈妈", RelationGroup.FAMILY),
    CHILD("child", "孩子", RelationGroup.FAMILY),
    JUNIOR("junior", "晚辈", RelationGroup.FAMILY),
    GRANDPA("grandpa", "爷爷", RelationGroup.ELDER),
    GRANDMA("grandma", "奶奶", RelationGroup.ELDER),
    BAC("bac", "伯伯/伯母", RelationGroup.ELDER, "伯伯"),
    UNCLE("uncle", "叔叔", RelationGroup.ELDER),
    MATERNAL_UNCLE("maternalUncle", "舅舅", RelationGroup.ELDER),
    AUNT("aunt", "阿姨/姑姑", RelationGroup.ELDER, "阿姨"),
    OLDER_BROTHER("olderBrother", "哥哥", RelationGroup.FRIEND),
    OLDER_SISTER("olderSister", "姐姐", RelationGroup.FRIEND),
    YOUNGER("younger", "弟弟妹妹", RelationGroup.FRIEND),
    FRIEND("friend", "同龄朋友", RelationGroup.FRIEND),
    MALE_CLIENT("maleClient", "男客户", RelationGroup.BUSINESS),
    FEMALE_CLIENT("femaleClient", "女客户", RelationGroup.BUSINESS),
    EVERYONE("everyone", "群聊/大家", RelationGroup.GROUP, "大家");

    /** 紧凑标签，未设置时用完整标签。 */
    val shortLabel: String get() = shortText ?: label

    // MARK: - 称谓表

    /** 对方的称谓。 */
    fun other(region: Region?): Pronoun = when (this) {
        BOYFRIEND, OLDER_BROTHER, MALE_CLIENT -> Pronoun.ANH
        GIRLFRIEND, YOUNGER -> Pronoun.EM
        FATHER -> if (region == Region.SOUTH) Pronoun.FATHER_SOUTH else Pronoun.FATHER_NORTH
        MOTHER -> if (region == Region.SOUTH) Pronoun.MOTHER_SOUTH else Pronoun.MOTHER_NORTH
        CHILD -> Pronoun.CON
        JUNIOR -> Pronoun.CHAU
        GRANDPA -> Pronoun.ONG
        GRANDMA -> Pronoun.BA
        BAC -> Pronoun.BAC   // 越南语里伯母和伯父都叫 "bác"
        UNCLE -> Pronoun.CHU
        MATERNAL_UNCLE -> Pronoun.CAU
        AUNT -> Pronoun.CO
        OLDER_SISTER, FEMALE_CLIENT -> Pronoun.CHI
        FRIEND -> Pronoun.BAN
        EVERYONE -> Pronoun.EVERYONE
    }

    /** 我对另一方的称谓。性别未知时，靠性别定位的关系返回 null。 */
    fun me(gender: Gender?, region: Region?, tone: Tone): Pronoun? = when (this) {
        BOYFRIEND, OLDER_BROTHER, OLDER_SISTER -> Pronoun.EM
        // Tone affects only clients: FRIENDLY gives em, any other tone gives tôi.
        MALE_CLIENT, FEMALE_CLIENT -> if (tone == Tone.FRIENDLY) Pronoun.EM else Pronoun.TOI
        GIRLFRIEND -> Pronoun.ANH
        YOUNGER -> when (gender) { null -> null; Gender.MALE -> Pronoun.ANH; else -> Pronoun.CHI }
        FATHER, MOTHER -> Pronoun.CON
        CHILD -> when (gender) { null -> null; Gender.MALE -> if (region == Region.SOUTH) Pronoun.FATHER_SOUTH else Pronoun.FATHER_NORTH; else -> if (region == Region.SOUTH) Pronoun.MOTHER_SOUTH else Pronoun.MOTHER_NORTH }
        JUNIOR -> when (gender) { null -> null; Gender.MALE -> Pronoun.CHU; else -> Pronoun.CO }
        // Every elder relation shares cháu, ignoring region and gender.
        GRANDPA, GRANDMA, BAC, UNCLE, MATERNAL_UNCLE, AUNT -> Pronoun.CHAU
        FRIEND, EVERYONE -> Pronoun.MINH
    }

    /** 该关系按我的信息解析出来的一对称谓。 */
    fun address(gender: Gender?, region: Region? = null, tone: Tone = Tone.FRIENDLY): Address =
        Address(other = other(region), me = me(gender, region, tone))

    companion object {
        fun of(raw: String?): Relation? = entries.firstOrNull { it.raw == raw }

        /** 由检测到的作者称谓反推关系；无法对应时返回 null。 */
        fun matching(detected: DetectedAddress): Relation? {
            // A null author, or one matching no pronoun string, ends here with null.
            val p = Pronoun.of(detected.author) ?: return null
            // Each result is a relation whose other() returns p. The inverse is lossy: anh always
            // yields OLDER_BROTHER, never BOYFRIEND or MALE_CLIENT, and tôi, mình and mọi người
            // fall to else.
            return when (p) {
                Pronoun.ANH -> OLDER_BROTHER
                Pronoun.CHI -> OLDER_SISTER
                Pronoun.EM -> YOUNGER
                Pronoun.BAN -> FRIEND
                Pronoun.CHU -> UNCLE
                Pronoun.CO -> AUNT
                Pronoun.ONG -> GRANDPA
                Pronoun.BA -> GRANDMA
                Pronoun.CHAU -> JUNIOR
                Pronoun.BAC -> BAC
                Pronoun.CAU -> MATERNAL_UNCLE
                Pronoun.FATHER_NORTH, Pronoun.FATHER_SOUTH -> FATHER
                Pronoun.MOTHER_NORTH, Pronoun.MOTHER_SOUTH -> MOTHER
                Pronoun.CON -> CHILD
                else -> null
            }
        }
    }
}
