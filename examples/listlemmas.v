(* A second small theory, over lists. *)
Require Import List.
Import ListNotations.

Lemma app_nil_l_ex : forall (A : Type) (l : list A), [] ++ l = l.
Proof. intros A l. reflexivity. Qed.

Lemma app_nil_r_ex : forall (A : Type) (l : list A), l ++ [] = l.
Proof.
intros A l.
induction l; simpl; congruence.
Qed.

Lemma length_cons_ex : forall (A : Type) (a : A) (l : list A), length (a :: l) = S (length l).
Proof. intros A a l. reflexivity. Qed.

Lemma length_app_ex : forall (A : Type) (l m : list A), length (l ++ m) = length l + length m.
Proof.
intros A l m.
induction l; simpl; congruence.
Qed.
