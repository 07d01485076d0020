/*
 * Holds a fixed, read-only table that pairs each Chinese source string with a key under the
 * "legacy.external." prefix, with one Entry record per pair. The whole table is the single static
 * list ENTRIES, built once when the class is initialized and never changed afterwards. There is no
 * lookup method, so any code in the same package reads the pairs by walking or indexing the list.
 * For example, ENTRIES.get(0).key() returns "legacy.external.d1ba253d079a78cd", and
 * ENTRIES.get(0).source() returns the sysctl line written first in the list.
 */
package com.norvarel.fastremote.i18n;

import java.util.List;

/**
 * The class is final and has no access modifier, so it cannot be subclassed and is visible only
 * inside com.norvarel.fastremote.i18n. Code in any other package cannot reach ENTRIES or Entry at
 * all.
 */
final class ExternalTextCatalog {
  /**
   * List.of keeps the entries in exactly the written order, so indexes stay stable unless entries
   * are inserted, removed or moved. The returned list is unmodifiable: add, set and remove throw
   * UnsupportedOperationException. A null element would throw NullPointerException while the class
   * initializes, and the first use of the class would then fail with ExceptionInInitializerError.
   * List.of does not reject repeated elements, and nothing in this file checks for two entries
   * with the same source or the same key. Both records and Strings are immutable, and class
   * initialization makes the finished list visible to every thread without extra locking.
   */
  static final List<Entry> ENTRIES = List.of(
      new Entry("sysctl -n machdep.cpu.brand_string（失败时 sysctl -n hw.model）", "legacy.external.d1ba253d079a78cd"),
      new Entry("getent passwd \"$(id -u)\" | cut -d: -f7（$SHELL 为空时）", "legacy.external.6c02c11d3d0e5d82"),
      new Entry("Get-WmiObject Win32_*（无 Get-CimInstance 时）", "legacy.external.677da6cbb49be97c"),
      new Entry("变量名必须匹配 [A-Za-z_][A-Za-z0-9_]{0,63}", "legacy.external.52196c11ba2a6fe5"),
      new Entry("OpenSSH 配置中的具体 Host 超过 20000 个限制", "legacy.external.14f1b0cca06d2afa"),
      new Entry("Windows Terminal schemes 必须包含对象", "legacy.external.3cf8232487ac69e7"),
      new Entry("SecureCRT XML 文件为空或超过 64 MiB 限制", "legacy.external.4944ab340f907091"),
      new Entry("random int 范围必须为正整数 n 或非负整数 a-b", "legacy.external.c7f2122944d76de1"),
      new Entry("input required 只能是 true 或 false", "legacy.external.cbcf835afc52da06"),
      new Entry("variable 需要变量名，并只支持可选 index 参数", "legacy.external.72f49a603a667dc5"),
      new Entry("所选文件不是有效的 FastRemote YAML 导出文件", "legacy.external.81d71cdbf73a120f"),
      new Entry("random float 格式必须为 m.n，且位数大于 0", "legacy.external.aa2416fd6947b52c"),
      new Entry("Windows Terminal 配色必须是 JSON 对象", "legacy.external.b074a036e50583bc"),
      new Entry("variable 可选参数格式必须为 index=非负整数", "legacy.external.ef3a1c272f744bb2"),
      new Entry("OpenSSH 配置文件为空、不可读或超过 4 MiB：", "legacy.external.209506366980f9b6"),
      new Entry("Windows Terminal JSON 字符串未闭合", "legacy.external.36c389cd3e64776d"),
      new Entry("OpenSSH Include 文件超过 256 个限制", "legacy.external.5593a17a1ae101fc"),
      new Entry("分隔符不能超过 64 个字符，且不能包含换行或 NUL", "legacy.external.1b54a6b7cd2a2d32"),
      new Entry("OpenSSH Include 递归超过 16 层限制", "legacy.external.542d6593f8dc6fbb"),
      new Entry("Windows Terminal 配色 JSON 无效", "legacy.external.5f7f93b47af48074"),
      new Entry("Windows Terminal JSON 注释未闭合", "legacy.external.7a3208d230c33b8f"),
      new Entry("SecureCRT 密码不是有效的 UTF-8 文本", "legacy.external.fdb67f4d49e6729e"),
      new Entry("ver（无 PowerShell 时回退 CMD）", "legacy.external.14e752a21f416f22"),
      new Entry("OpenSSH 配置指令超过 100000 条限制", "legacy.external.6ee6d7067ca093c7"),
      new Entry("所选文件不是 SecureCRT XML 导出文件", "legacy.external.f9ea2b777a9e14bd"),
      new Entry("iTerm2 .itermcolors 文件无效", "legacy.external.3a15c44f65b674aa"),
      new Entry("SecureCRT XML 记录数量超过安全限制", "legacy.external.75bc19416c982733"),
      new Entry("无法安全读取 SecureCRT XML 文件", "legacy.external.06b97230a2e8e966"),
      new Entry("variable index 必须是非负整数：", "legacy.external.48a630745eecd5ff"),
      new Entry("random uuid 只支持可选参数 non", "legacy.external.5d197edf56c83a4f"),
      new Entry("SecureCRT XML 文件中没有会话数据", "legacy.external.952a3e9a0ab47268"),
      new Entry("random int 需要上限或 a-b 范围", "legacy.external.9994070f64caa386"),
      new Entry("OpenSSH 配置最后一行包含未完成的续行", "legacy.external.07aa871cad786d10"),
      new Entry("Windows Terminal 配色缺少 ", "legacy.external.11fd857139746c7d"),
      new Entry("SecureCRT 源口令错误或密码字段损坏", "legacy.external.4dbbcfea947ec42b"),
      new Entry("所选导出文件不存在或超过 64 MiB 限制", "legacy.external.509d1c4812889a2f"),
      new Entry("不支持的 FastRemote 导出文件版本", "legacy.external.bd107080bf36e533"),
      new Entry("暂不支持此 SecureCRT 密码版本：", "legacy.external.3d314ec4b30f2f7c"),
      new Entry("OpenSSH 配置包含未闭合的转义或引号", "legacy.external.8a297239f28e76c9"),
      new Entry("random int 范围下限不能大于上限", "legacy.external.972c73cb051d7a9d"),
      new Entry("OpenSSH Include 存在循环：", "legacy.external.d2863cdb4076ead9"),
      new Entry("hostname -I（无 ip 命令时）", "legacy.external.f2a51a77da06355e"),
      new Entry("SecureCRT 密码字段格式不受支持", "legacy.external.7a6ca181a8899da5"),
      new Entry("Windows Terminal 颜色 ", "legacy.external.c4e9c059e3a0d650"),
      new Entry("SecureCRT XML 文件格式无效", "legacy.external.de1ebbd453ac8579"),
      new Entry("配色文件必须小于 1 MiB 且不能为空", "legacy.external.f06c9f8d9c8acac2"),
      new Entry("命令分组名称长度必须为 1 到 255", "legacy.external.060cfcf065a94e88"),
      new Entry("凭证分组名称长度必须为 1 到 255", "legacy.external.980d981fe7f6d31e"),
      new Entry("iTerm2 plist 包含重复键：", "legacy.external.c9ac29a50f40ed93"),
      new Entry("变量分组名称长度必须为 1 到 255", "legacy.external.d85cfdbe1f43bae4"),
      new Entry("导出凭证前必须验证已创建凭证库的主密码", "legacy.external.e630f066567b12ea"),
      new Entry("无法读取 OpenSSH 配置文件：", "legacy.external.1a8bf55998e21703"),
      new Entry("导入凭证前必须先创建并解锁目标凭证库", "legacy.external.2a58cb58c89cdaef"),
      new Entry("SecureCRT 密码字段无法解密", "legacy.external.2fc39c3bf14b523f"),
      new Entry("SecureCRT 会话目录层级过深", "legacy.external.9471ea6b251d170e"),
      new Entry("变量名称长度必须为 1 到 255", "legacy.external.0903550d23b4918e"),
      new Entry("Argon2id 导出密钥派生失败", "legacy.external.122a202b3942ecad"),
      new Entry("命令说明不能超过 1024 个字符", "legacy.external.3181b6c4c4ed8b33"),
      new Entry("导出文件主密码错误或凭证数据已损坏", "legacy.external.45619609b343fec4"),
      new Entry("命令名称长度必须为 1 到 255", "legacy.external.54291f38c5a7e14d"),
      new Entry("SecureCRT 密码字段已截断", "legacy.external.6b42813aa7cf2056"),
      new Entry("变量说明不能超过 1024 个字符", "legacy.external.7deb8e76261f4e54"),
      new Entry("iTerm2 plist 键缺少值", "legacy.external.8287c1905c29ff31"),
      new Entry("random IP 不接受额外参数", "legacy.external.a83d92295c9da664"),
      new Entry("输入项名称长度必须为 1 到 64", "legacy.external.f2eaf9805cf816a3"),
      new Entry("配色文件没有可导入方案或方案过多", "legacy.external.95c933b9b58d7e16"),
      new Entry("导出文件超过 64 MiB 限制", "legacy.external.a44229569093223c"),
      new Entry("命令内容不能超过 256 KiB", "legacy.external.a85d7de7df8c28ce"),
      new Entry("iTerm2 plist 缺少 ", "legacy.external.bf8288c2b461e24d"),
      new Entry("now 需要且只接受一个时间格式", "legacy.external.dadaa8184ba00b21"),
      new Entry("导出文件主密码错误或文件已损坏", "legacy.external.1a6e31fe6665d005"),
      new Entry("导出文件使用了不支持的加密算法", "legacy.external.40baf739cbec214f"),
      new Entry("字段不是有效的 Base64：", "legacy.external.9d5d28c8944d10a6"),
      new Entry("主机专属凭证引用了不存在的主机", "legacy.external.a162cde28fb8cb55"),
      new Entry("单变量不支持 index>0：", "legacy.external.ac87604666402324"),
      new Entry("iTerm2 颜色分量无效：", "legacy.external.0101a044c01db79e"),
      new Entry("导出文件包含重复的分组 ID", "legacy.external.01400cf3464bf309"),
      new Entry("变量值不能超过 64 KiB", "legacy.external.79042e205c4babf4"),
      new Entry("导出文件包含重复的主机 ID", "legacy.external.a9b43812973c8b7f"),
      new Entry("字段必须是文本或 null：", "legacy.external.af1c561507b1ea70"),
      new Entry("input 参数格式不正确：", "legacy.external.b46ce782bd0f58e2"),
      new Entry("无法为导入项目生成唯一名称", "legacy.external.225af8eedf8c14f8"),
      new Entry(" ID 不是有效 UUID", "legacy.external.60ce7bc320c3bef9"),
      new Entry("未知 random 类型：", "legacy.external.8dea4e4f30ff72e6"),
      new Entry("主机引用了未包含的跳板主机", "legacy.external.fe557af59b0f037a"),
      new Entry("未知 input 参数：", "legacy.external.030cc08ef9b5e1d5"),
      new Entry("随机长度必须在 1 到 ", "legacy.external.09bc207cc6fb90d5"),
      new Entry(" 必须是 YAML 映射", "legacy.external.46bf51a36ee9145e"),
      new Entry("now 时间格式不正确：", "legacy.external.604e996a1e4ada14"),
      new Entry("无法建立导出密码验证信息", "legacy.external.655769fa26a2171c"),
      new Entry("请输入导出文件的原主密码", "legacy.external.9c537f83eab9d9b1"),
      new Entry("主密码包含无法编码的字符", "legacy.external.a3bcee4d08f0d74a"),
      new Entry("导出文件记录数量超过限制", "legacy.external.b73979e9c49deae9"),
      new Entry(" 必须是 YAML 列表", "legacy.external.c431dea4f78a9f31"),
      new Entry("导出文件中的凭证记录无效", "legacy.external.d8edf7e11b2bd0d0"),
      new Entry(" 必须是 #RRGGBB", "legacy.external.f896cb308c4da4b0"),
      new Entry("iTerm2 缺少颜色：", "legacy.external.fd437568f914ec6e"),
      new Entry("主机库内容过多，无法导出", "legacy.external.fe3e4b10656b1acd"),
      new Entry("模板中存在未闭合的引号", "legacy.external.1c9267804ca67ede"),
      new Entry("分组引用不存在的父分组", "legacy.external.22e0042cc4f07845"),
      new Entry("同名输入项定义不一致：", "legacy.external.30192532eda8cac7"),
      new Entry("模板缺少结束标记 }}", "legacy.external.36225b140dc079f3"),
      new Entry("主机引用了未包含的凭证", "legacy.external.7048fe05e7e0e957"),
      new Entry("单变量的分隔符必须为空", "legacy.external.7065df48849d23c0"),
      new Entry("数组变量必须设置分隔符", "legacy.external.76fc04b542f0e91c"),
      new Entry("变量索引不能小于 0：", "legacy.external.95c57a017eaba0e7"),
      new Entry("JDK 缺少摘要算法：", "legacy.external.9858eab123f1558f"),
      new Entry("random 缺少类型", "legacy.external.ee5266d253b5f062"),
      new Entry("导出文件包含重复的 ", "legacy.external.256b3f44d9278f2b"),
      new Entry("input 缺少名称", "legacy.external.302110909b89c9ac"),
      new Entry("主机引用不存在的分组", "legacy.external.49473e32dae84e8a"),
      new Entry("当前连接属性不可用：", "legacy.external.5a4039dc7bfb54ed"),
      new Entry("now 缺少时间格式", "legacy.external.a2fa0101f8562ea4"),
      new Entry("需要且只接受一个名称", "legacy.external.d56feaeb94e87b79"),
      new Entry("命令数据库写入失败", "legacy.external.136c34ffa71de151"),
      new Entry("字段超出支持范围：", "legacy.external.3d41a6276106f0a3"),
      new Entry("本次输入不能为空：", "legacy.external.4dcdafedd21024db"),
      new Entry("未知当前连接属性：", "legacy.external.76b60038654d549c"),
      new Entry("命令数据库读取失败", "legacy.external.9d941653e92061b8"),
      new Entry("字段必须是布尔值：", "legacy.external.a6f33abb25b8f2a8"),
      new Entry(" 的 index=", "legacy.external.ad7b54e67a670c55"),
      new Entry(" 包含非文本字段名", "legacy.external.eee3fed7a3d897b1"),
      new Entry("编码名称不能为空", "legacy.external.13456afc42009f83"),
      new Entry("无法解密导出文件", "legacy.external.2b603dc110692caa"),
      new Entry("分组层级存在循环", "legacy.external.44d652ca0388c6f2"),
      new Entry("无法加密导出凭证", "legacy.external.497051efc585877e"),
      new Entry("模板内容不能为空", "legacy.external.6fce765304b2f393"),
      new Entry("无法解密导出凭证", "legacy.external.ae1ec8b1d56d0537"),
      new Entry("模板类型不能为空", "legacy.external.b19ab9c0d6191d24"),
      new Entry("命令内容不能为空", "legacy.external.e38721c2c4959496"),
      new Entry("字段值不受支持：", "legacy.external.eb84cc384013f0bb"),
      new Entry("配色文件不可读取", "legacy.external.f835629fc856b1dd"),
      new Entry("缺少布尔字段：", "legacy.external.090af2071fc3c61d"),
      new Entry("变量索引越界：", "legacy.external.302bfa438edeb939"),
      new Entry("导入主机库失败", "legacy.external.315cb88b318a5748"),
      new Entry("缺少文本字段：", "legacy.external.41394e41af4f4077"),
      new Entry("缺少本次输入：", "legacy.external.5130fc95cda44b9b"),
      new Entry("缺少数字字段：", "legacy.external.8006edc5fcfdc7e2"),
      new Entry("未知模板类型：", "legacy.external.84149a5bb90bff0c"),
      new Entry("导出目录不可用", "legacy.external.9bd6503b6ea896bf"),
      new Entry("字段长度无效：", "legacy.external.fcff05d057b76018"),
      new Entry("，数组长度=", "legacy.external.6bbfa610e73b50ee"),
      new Entry("配色名称无效", "legacy.external.8e171bedadcffca4"),
      new Entry("当前连接属性", "legacy.external.b2bbb58f380b6ffb"),
      new Entry("变量不存在：", "legacy.external.b6da7e3b5816c4e7"),
      new Entry(" 需要长度", "legacy.external.42f79a93efee00df"),
      new Entry("未知编码：", "legacy.external.b2df49629d15adfd"),
      new Entry(" 之间", "legacy.external.8b9a49ee5a7c291a")
  );

  /**
   * The empty private constructor means no instance can be created, so the only state is the
   * static ENTRIES field. Callers name the nested type as ExternalTextCatalog.Entry without ever
   * holding a catalog object.
   */
  private ExternalTextCatalog() {
  }

  /**
   * Each record stores its source text exactly as written, including leading or trailing spaces
   * and full-width punctuation. Several sources are partial phrases rather than whole sentences,
   * such as " 之间", " 的 index=" or "变量不存在：", which ends in a full-width colon. Trimming or
   * normalizing a source would therefore change its text. The generated equals and hashCode
   * compare both components, so two entries are equal only when source and key both match. The
   * canonical constructor does no checks, so Entry itself accepts null or empty strings, and
   * List.of rejects only a null Entry, not null components.
   */
  record Entry(String source, String key) {
  }
}
