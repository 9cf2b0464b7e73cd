(* A small theory over nat whose proofs share their tactics. *)
Require Import Arith.

Lemma add_0_l_ex : forall n : nat, 0 + n = n.
Proof. intros n. reflexivity. Qed.

Lemma add_0_r_ex : forall n : nat, n + 0 = n.
Proof.
intros n.
induction n; simpl; auto.
Qed.

Lemma add_succ_r_ex : forall n m : nat, n + S m = S (n + m).
Proof.
intros n m.
induction n; simpl; auto.
Qed.

Lemma mul_0_l_ex : forall n : nat, 0 * n = 0.
Proof. intros n. reflexivity. Qed.

Lemma mul_1_l_ex : forall n : nat, 1 * n = n.
Proof.
intros n.
simpl.
rewrite Nat.add_0_r.
reflexivity.
Qed.

Lemma S_add_ex : forall n m : nat, S n + m = S (n + m).
Proof. intros n m. reflexivity. Qed.

Lemma add_comm_split : forall n m : nat, n + m = m + n /\ 0 + n = n.
Proof.
intros n m.
split; [idtac | reflexivity].
apply Nat.add_comm.
Qed.

Lemma pred_succ_ex : forall n : nat, pred (S n) = n.
Proof. intros n. reflexivity. Qed.

Lemma double_ex : forall n : nat, n + n = 2 * n.
Proof.
intros n.
simpl.
rewrite Nat.add_0_r.
reflexivity.
Qed.

Lemma zero_or_succ : forall n : nat, n = 0 \/ exists m : nat, n = S m.
Proof.
intros n.
destruct n as [| m]; [left; reflexivity | right; exists m; reflexivity].
Qed.

Lemma add_0_r_twice : forall n : nat, n + 0 + 0 = n.
Proof.
intros n.
assert (H : n + 0 = n) by (destruct n as [| m]; simpl; auto).
rewrite H.
rewrite H.
reflexivity.
Qed.

Lemma add_0_r_thrice : forall n : nat, n + 0 + 0 + 0 = n.
Proof.
intros n.
assert (H : n + 0 = n) by (destruct n as [| m]; simpl; auto).
rewrite H.
rewrite H.
rewrite H.
reflexivity.
Qed.
